package com.braravik.longcon.example;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.repository.impl.SQLQueryCreatorMysql;

import javax.sql.DataSource;

/**
 * Starts a repository on MariaDB (the database of system property longcon.mysql.url, created
 * afresh with the MySQL schema), then adds, reads, finds and deletes a node.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DataSource dataSource = Databases.mysql();
        // Definitions have no write API: an "article" with a title, hits and a date.
        Databases.exec(dataSource, "insert into node_definition (pkid) values ('article')");
        String[][] properties = {{"title", "1"}, {"hits", "3"}, {"published", "5"}};
        for (int i = 0; i < properties.length; i++) {
            Databases.exec(dataSource, "insert into property_definition (pkid, definition_id, type,"
                    + " orderno) values ('" + properties[i][0] + "', 'article', "
                    + properties[i][1] + ", " + i + ")");
        }

        RepositoryImpl repository = new RepositoryImpl();
        repository.setDataSource(dataSource);
        repository.setDao("mysql");
        InternalQueryManager queryManager = new InternalQueryManager();
        SQLQueryCreatorMysql creator = new SQLQueryCreatorMysql();
        creator.setRepository(repository);
        repository.setQueryManager(queryManager);
        repository.init();

        NodeDefinition article = repository.getDefinitionManager().getDefinition("article");
        Node node = repository.getRootNode().addNode(article, "hello");
        node.setProperty("title", new String[] {"Hello, world"}, PropertyType.STRING);
        node.setProperty("hits", new String[] {"42"}, PropertyType.LONG);
        node.setProperty("published", new String[] {"2024-05-06 07:08:09"}, PropertyType.DATE);

        Node read = repository.getNodeByPath("/hello");
        System.out.println("node " + read.getID() + " at /hello, repository " + repository.getVersion());
        for (String[] property : properties) {
            Property p = read.getProperty(property[0]);
            for (Value value : p.getValues()) {
                System.out.println("  " + p.getID() + " (" + PropertyType.nameFromValue(p.getType())
                        + ") = " + value.getString());
            }
        }
        Query query = repository.getQueryManager().createQuery(article, "sql");
        query.filterByProperty("hits", 42L);
        System.out.println("articles with 42 hits: " + query.nodes().getSize());

        System.out.println("deleted: " + repository.delete(read));
        System.out.println("node at /hello: " + repository.getNodeByPath("/hello"));
    }
}
