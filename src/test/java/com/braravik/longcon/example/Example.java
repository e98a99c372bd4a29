/*
 * Runs the repository, security and remote managers together against one MariaDB database. Rows
 * with no write API are inserted directly with SQL before the API calls that need them. Each
 * manager gets the data source, the "mysql" mapping and, where it has one, the repository before
 * init. The node is created under the root, so every later lookup by /hello reaches it.
 */
package com.braravik.longcon.example;

import com.braravik.common.dao.DaoFactory;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteManager;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.impl.RemoteManagerImpl;
import com.braravik.longcon.security.NodePermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.data.GroupData;
import com.braravik.longcon.security.impl.PassportPrincipalImpl;
import com.braravik.longcon.security.impl.SecurityManagerImpl;
import com.braravik.longcon.security.permission.NodeAuthorizationImpl;

import java.util.Enumeration;

import javax.sql.DataSource;

/**
 * Starts a repository on MariaDB (the database of system property longcon.mysql.url, created
 * afresh with the MySQL schema) with its security and remote managers, then adds, reads, finds,
 * protects, syndicates and deletes a node.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DataSource dataSource = Databases.mysql();
        // Definitions have no write API: an "article" with a title, hits and a date.
        Databases.exec(dataSource, "insert into node_definition (pkid) values ('article')");
        // Each pair is a property ID and a numeric type code, inserted as-is; the array index
        // becomes ORDERNO.
        String[][] properties = {{"title", "1"}, {"hits", "3"}, {"published", "5"}};
        for (int i = 0; i < properties.length; i++) {
            Databases.exec(dataSource, "insert into property_definition (pkid, definition_id, type,"
                    + " orderno) values ('" + properties[i][0] + "', 'article', "
                    + properties[i][1] + ", " + i + ")");
        }

        RepositoryImpl repository = new RepositoryImpl();
        repository.setDataSource(dataSource);
        repository.setDao("mysql");
        repository.setQueryManager(new InternalQueryManager());
        // init runs only after the data source, mapping and query manager are set.
        repository.init();

        SecurityManagerImpl security = new SecurityManagerImpl();
        security.setDataSource(dataSource);
        security.setDao("mysql");
        // The security manager only reads the repository at lookup time, but it must be set before
        // getPrincipal runs.
        security.setRepository(repository);
        security.init();

        RemoteManagerImpl remote = new RemoteManagerImpl();
        remote.setDataSource(dataSource);
        remote.setDao("mysql");
        remote.setRepository(repository);
        remote.init();

        NodeDefinition article = repository.getDefinitionManager().getDefinition("article");
        // Adding "hello" under the root gives it the path /hello.
        Node node = repository.getRootNode().addNode(article, "hello");
        node.setProperty("title", new String[] {"Hello, world"}, PropertyType.STRING);
        node.setProperty("hits", new String[] {"42"}, PropertyType.LONG);
        node.setProperty("published", new String[] {"2024-05-06 07:08:09"}, PropertyType.DATE);

        Node read = repository.getNodeByPath("/hello");
        System.out.println("node " + read.getID() + " at /hello, repository " + repository.getVersion());
        for (String[] property : properties) {
            Property p = read.getProperty(property[0]);
            // Property values are arrays, so each value of a property is printed on its own line.
            for (Value value : p.getValues()) {
                System.out.println("  " + p.getID() + " (" + PropertyType.nameFromValue(p.getType())
                        + ") = " + value.getString());
            }
        }
        Query query = repository.getQueryManager().createQuery(article, "sql");
        // The long 42 matches the hits value stored above.
        query.filterByProperty("hits", 42L);
        System.out.println("articles with 42 hits: " + query.nodes().getSize());

        // A group (a node definition and its GROUPS row of the same ID) is granted "read" on the node.
        Databases.exec(dataSource, "insert into node_definition (pkid) values ('editors')");
        GroupData group = new GroupData();
        group.setId("editors");
        group.setGroupName("Editors");
        group.setType("group");
        // The factory must be opened before getDao and closed in the finally block, as in the
        // security manager.
        DaoFactory factory = security.getDaoFactory();
        factory.open();
        try {
            ((GroupDao) factory.getDao(GroupDao.class)).create(group);
        } finally {
            factory.close();
        }
        // The GROUPS row is found first, so this yields a GroupImpl.
        PassportIdentity editors = security.getPrincipal("editors");
        NodeAuthorizationImpl acl = new NodeAuthorizationImpl(security, repository, new NodePermission(read, "read"));
        acl.addMember(editors);
        System.out.println("editors may read: " + acl.isMember(editors));
        for (Enumeration<?> members = acl.members(); members.hasMoreElements();) {
            System.out.println("  member " + ((PassportIdentity) members.nextElement()).getCommonname());
        }

        // A sender repository of user "alice" (a user is a node) with a category bound to "article".
        Databases.exec(dataSource, "insert into node_definition (pkid) values ('person')");
        // The user is only a content node wrapped directly; no USERS row exists, so getPrincipal
        // would not return it.
        PassportPrincipalImpl alice = new PassportPrincipalImpl(repository.getRootNode().addNode(
                repository.getDefinitionManager().getDefinition("person"), "alice"), security);
        // The sender collection is kept per principal; the new entry carries a URL, a display name
        // and login credentials.
        RemoteRepository sender = remote.getRemoteRepositoryCollection(alice, RemoteManager.SENDER)
                .addRepository("http://remote.example/", "Remote", "bob", "secret");
        // The category is bound to the article definition by its ID.
        RemoteCategory news = sender.addCategory("news", "News", "article");
        System.out.println("remote " + sender.getURL() + " category " + news.getDisplayName()
                + " bound to " + news.getBindingCategory().getID());

        // The delete result is printed, and then the path lookup shows what /hello resolves to
        // afterwards.
        System.out.println("deleted: " + repository.delete(read));
        System.out.println("node at /hello: " + repository.getNodeByPath("/hello"));
    }
}
