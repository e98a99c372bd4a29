/*
 * Tests the security manager's ACL objects, permission collections and role collections against
 * each dialect's DAOs. Each test calls start, which seeds definitions, nodes, users, groups and an
 * organization on one data source and then wires a RepositoryImpl and a SecurityManagerImpl onto
 * it. The fields set there (data source, manager, nodes, user IDs) are read by every helper, so
 * start has to run first in a test. The one exception, definitionInheritSqlserver, sets the fields
 * itself. Helpers store raw rows through the manager's DAO factory, count table rows and turn
 * enumerations and iterators into sorted ID lists, so assertions don't depend on the order the
 * DAOs return.
 */
package com.braravik.longcon.security.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.braravik.common.dao.DaoFactory;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.dao.NodeDefinitionAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.security.NodeDefinitionPermission;
import com.braravik.longcon.security.NodePermission;
import com.braravik.longcon.security.NodeRole;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.User;
import com.braravik.longcon.security.dao.UserDao;
import com.braravik.longcon.security.impl.NodePrincipalPermCollection;
import com.braravik.longcon.security.impl.SecurityManagerImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * The ACL objects on the security manager, over the dialect's ACL DAOs: MySQL ones on MariaDB,
 * Oracle ones on H2 in Oracle mode, the SQL Server definition ACL DAO's inheritance on H2 in
 * MSSQLServer mode. Definitions: article, person, staff, sales (super staff),
 * presales. Nodes: folder (doc under it), other, and the user nodes alice (a sales) and bob.
 * Paths whose given SQL is CONNECT BY (Oracle findAuthorizationByPrincipal/findByPrincipal of
 * both ACL DAOs, MySQL ones of the definition ACL DAO) are not run.
 */
public class PermissionsTest {
    /**
     * Data source of the dialect under test, also used for the raw inserts and for count.
     */
    private DataSource ds;
    private boolean oracle;
    /**
     * Underlying repository; nodes are created through it, then fetched again through the security
     * repository.
     */
    private RepositoryImpl content;
    private SecurityManagerImpl sm;
    /**
     * Repository handed out by the security manager; the ACL and collection objects are built over
     * its nodes.
     */
    private Repository repository;
    private Node folder;
    private Node doc;
    private Node other;
    private NodeDefinition article;
    /**
     * Node IDs of the user nodes, reused as the users row IDs and as principal IDs.
     */
    private String alice;
    private String bob;

    /**
     * Seeds and wires one dialect; managingGroups and passwordQuestion call it once per dialect in
     * a loop.
     */
    private void start(String dialect) throws Exception {
        oracle = dialect.equals("oracle");
        // Any dialect other than "oracle" or "mysql" falls through to the SQL Server data source.
        ds = oracle ? Databases.oracle() : dialect.equals("mysql") ? Databases.mysql() : Databases.sqlserver();
        String[][] definitions = {{"article", null}, {"person", null}, {"staff", null},
            {"sales", "staff"}, {"presales", null}};
        // Definition rows go in before the repository is initialised and before getDefinition is
        // called; super_id is a quoted ID or the literal null, e.g. {"sales", "staff"} gives
        // values ('sales','staff') and {"article", null} gives values ('article',null).
        for (String[] d : definitions) {
            Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('" + d[0] + "',"
                    + (d[1] == null ? "null" : "'" + d[1] + "'") + ")");
        }
        // The content repository is configured with the dialect and a query manager before init;
        // the security manager then takes it as its repository.
        content = new RepositoryImpl();
        content.setDataSource(ds);
        content.setDao(dialect);
        content.setQueryManager(new InternalQueryManager());
        content.init();
        sm = new SecurityManagerImpl();
        sm.setDataSource(ds);
        sm.setDao(dialect);
        sm.setRepository(content);
        sm.init();
        // From here on, tests use the security manager's repository, not content.
        repository = sm.getRepository();

        article = content.getDefinitionManager().getDefinition("article");
        Node root = content.getRootNode();
        Node f = root.addNode(article, "folder");
        // doc lies under folder, giving the path /folder/doc that rolesOracle reads back.
        String docId = f.addNode(article, "doc").getID();
        String otherId = root.addNode(article, "other").getID();
        // alice is a sales node and bob a person node, so alice belongs to sales and, through
        // sales' super staff, to staff.
        alice = root.addNode(content.getDefinitionManager().getDefinition("sales"), "alice").getID();
        bob = root.addNode(content.getDefinitionManager().getDefinition("person"), "bob").getID();
        // Nodes are fetched again by ID so the tests hold the security repository's view of them.
        folder = repository.getNode(f.getID());
        doc = repository.getNode(docId);
        other = repository.getNode(otherId);
        Databases.exec(ds, "insert into users (id, username) values ('" + alice + "', 'alice')");
        Databases.exec(ds, "insert into users (id, username) values ('" + bob + "', 'bob')");
        // Only staff carries orgid o1, so it is the one group bob's organization yields in
        // managingGroups.
        Databases.exec(ds, "insert into groups (id, name, type, orgid) values ('staff', 'Staff', 'group', 'o1')");
        Databases.exec(ds, "insert into groups (id, name, type) values ('sales', 'Sales', 'group')");
        Databases.exec(ds, "insert into groups (id, name, type) values ('presales', 'Presales', 'group')");
        // bob administers organization o1, whose group is staff.
        Databases.exec(ds, "insert into organization (id, enterprisename) values ('o1', 'Acme')");
        Databases.exec(ds, "insert into orgadmin (orgid, userid, type) values ('o1', '" + bob + "', 'admin')");
    }

    /**
     * A new ACL object on each call; the tests build fresh ones to show that state was stored, not
     * just held by one instance.
     */
    private NodeAuthorizationImpl acl(NodePermission permission) {
        return new NodeAuthorizationImpl(sm, repository, permission);
    }

    /** Stores a row the way the ACL objects do, for marker rows and grants their adds can't make here. */
    private void grant(Object data) throws Exception {
        // The factory is opened before getDao and closed in finally, so it is released even if
        // create throws.
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            // Anything that is not node data is cast to definition data, so any other type fails
            // with ClassCastException.
            if (data instanceof NodeAuthorizationData) {
                ((NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class)).create((NodeAuthorizationData) data);
            } else {
                ((NodeDefinitionAuthorizationDao) factory.getDao(NodeDefinitionAuthorizationDao.class))
                        .create((NodeDefinitionAuthorizationData) data);
            }
        } finally {
            factory.close();
        }
    }

    /**
     * Tests pass principal "vip" with type 0 for a row they expect to be left out of members and
     * roles.
     */
    private static NodeAuthorizationData row(Node node, String action, String principal, int type) {
        NodeAuthorizationData data = new NodeAuthorizationData();
        data.setNodeID(node.getID());
        data.setAction(action);
        data.setPrincipalID(principal);
        data.setPrincipalType(type);
        return data;
    }

    /**
     * The table name is concatenated into the SQL; the single result row holds count(*), so this
     * counts the whole table, not one test's rows.
     */
    private int count(String table) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** IDs of the principals, sorted. */
    private static List<String> ids(Enumeration<?> principals) {
        List<String> result = new ArrayList<String>();
        while (principals.hasMoreElements()) {
            // Each element must be a PassportIdentity, or the cast throws.
            result.add(((PassportIdentity) principals.nextElement()).getID());
        }
        // Sorting lets the tests compare with sorted(...) whatever order the DAO returns.
        Collections.sort(result);
        return result;
    }

    /**
     * Principal IDs of the roles, sorted, for the same order-free comparison.
     */
    private static List<String> ids(Iterator<NodeRole> roles) {
        List<String> result = new ArrayList<String>();
        while (roles.hasNext()) {
            result.add(((PassportIdentity) roles.next().getPrincipal()).getID());
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The varargs are copied before sorting; with no arguments it gives the empty list the tests
     * expect after clear or remove.
     */
    private static List<String> sorted(String... values) {
        List<String> result = new ArrayList<String>(Arrays.asList(values));
        Collections.sort(result);
        return result;
    }

    /** "nodeID/action" of node permissions, sorted. */
    private static List<String> grants(Enumeration<?> permissions) {
        List<String> result = new ArrayList<String>();
        while (permissions.hasMoreElements()) {
            NodePermission p = (NodePermission) permissions.nextElement();
            // For example read on doc gives "<docID>/read", the same string g builds for the
            // expected side.
            result.add(p.getNode().getID() + "/" + p.getActions());
        }
        Collections.sort(result);
        return result;
    }

    private static String g(Node node, String action) {
        return node.getID() + "/" + action;
    }

    /** J8 on MariaDB: a grant to a group holds for its sub groups and their nodes. */
    @Test
    public void nodeAclMysql() throws Exception {
        // staff is the super group of sales, so a grant to staff reaches sales and the sales node
        // alice.
        start("mysql");
        PassportIdentity staff = sm.getPrincipal("staff");
        PassportIdentity sales = sm.getPrincipal("sales");
        PassportIdentity presales = sm.getPrincipal("presales");
        PassportIdentity user = sm.getPrincipal(alice);
        NodeAuthorizationImpl read = acl(NodePermission.read(doc));
        assertTrue(read.addMember(staff));
        // A repeat add of the same principal returns false.
        assertFalse(read.addMember(staff));
        // Also false: sales already holds the grant through its super group staff.
        assertFalse(read.addMember(sales));
        assertTrue(read.isMember(staff) && read.isMember(sales) && read.isMember(user));
        // presales has no super group, so the grant to staff does not reach it.
        assertFalse(read.isMember(presales));
        // A member reports quota 0 and a non-member -1.
        assertEquals(0, read.getQuota(user));
        assertEquals(-1, read.getQuota(presales));
        assertTrue(read.removeMember(staff));
        // Removing staff also removes alice's membership, which came only through staff.
        assertFalse(read.isMember(user));

        // Inheritance is kept per node and action as a marker row.
        assertTrue(read.isInherit());
        read.setInherit(false);
        // Turning inheritance off for read on doc leaves modify on doc inheriting.
        assertFalse(acl(NodePermission.read(doc)).isInherit());
        assertTrue(acl(NodePermission.modify(doc)).isInherit());
        acl(NodePermission.read(doc)).setInherit(true);
        assertTrue(acl(NodePermission.read(doc)).isInherit());

        read.addMember(staff);
        acl(NodePermission.modify(doc)).addMember(staff);
        // clear removes only the read rows of doc; the modify grant to staff is still reported.
        read.clear();
        assertFalse(read.isMember(staff));
        assertTrue(acl(NodePermission.modify(doc)).isMember(staff));

        // clear() removes the marker row too: the ACL inherits again and can be turned off anew.
        NodeAuthorizationImpl modify = acl(NodePermission.modify(doc));
        modify.setInherit(false);
        modify.clear();
        assertTrue(modify.isInherit());
        // After clear removed the marker row, a new one can be written and is read back.
        modify.setInherit(false);
        assertFalse(acl(NodePermission.modify(doc)).isInherit());
    }

    /** J8 on H2-Oracle: members (the marker row skipped), remove, clear. */
    @Test
    public void nodeAclOracle() throws Exception {
        start("oracle");
        // Rows are stored directly, not through addMember, and include one modify row that must
        // outlive clearing read.
        grant(row(doc, "read", alice, PassportIdentity.USER));
        grant(row(doc, "read", "staff", PassportIdentity.GROUP));
        grant(row(doc, "read", "vip", 0));
        grant(row(doc, "modify", alice, PassportIdentity.USER));
        NodeAuthorizationImpl read = acl(NodePermission.read(doc));
        // The vip row with type 0 is not listed among the members.
        assertEquals(sorted(alice, "staff"), ids(read.members()));
        assertTrue(read.removeMember(sm.getPrincipal(alice)));
        assertEquals(sorted("staff"), ids(read.getMembers()));
        read.clear();
        // clear empties read on doc, while modify on doc keeps alice.
        assertEquals(sorted(), ids(read.members()));
        assertEquals(sorted(alice), ids(acl(NodePermission.modify(doc)).members()));
    }

    /** J9 on MariaDB: a principal's node permissions, its own and its super groups'. */
    @Test
    public void principalPermissionsMysql() throws Exception {
        start("mysql");
        PassportIdentity staff = sm.getPrincipal("staff");
        PassportIdentity sales = sm.getPrincipal("sales");
        // Grants to staff go in through the principal collection; the grant to sales goes in
        // through the node-scoped one.
        NodePermissionCollection granted = new NodePermissionCollection(sm, repository, staff);
        granted.add(NodePermission.manage(folder));
        granted.add(NodePermission.read(other));
        new NodePrincipalPermCollection(sm, sales, doc).add(NodePermission.modify(doc));

        NodePermissionCollection held = new NodePermissionCollection(sm, repository, sales);
        // A new collection for sales lists its own grant plus those of its super group staff.
        assertEquals(sorted(g(doc, "modify"), g(folder, "manage"), g(other, "read")), grants(held.elements()));
        // No delete row is stored, so this must be derived from the grants held: modify on doc and
        // manage on its parent folder.
        assertTrue(held.implies(NodePermission.delete(doc)));
        assertFalse(held.implies(NodePermission.modify(other)));
        // filter(doc) keeps only doc's own grant, not manage on its parent folder.
        assertEquals(sorted(g(doc, "modify")), grants(held.filter(doc)));
        assertEquals("manage", held.getPermission(folder, "manage").getActions());
        // manage is held on folder but not on doc, so the exact lookup gives null.
        assertNull(held.getPermission(doc, "manage"));
        NodePrincipalPermCollection byNode = new NodePrincipalPermCollection(sm, sales, doc);
        assertTrue(byNode.implies(NodePermission.read(doc)));
        // The node-scoped collection still answers for other nodes: read on other comes from
        // staff's grant.
        assertEquals("read", byNode.getPermission(other, "read").getActions());
        assertNull(byNode.getPermission(other, "modify"));
        // Grants pass up to super groups only: staff's own collection lacks sales' modify on doc.
        assertEquals(sorted(g(folder, "manage"), g(other, "read")),
                grants(new NodePrincipalPermCollection(sm, staff, doc).elements()));

        // Removals through either collection class delete the stored rows, as the new collection
        // below shows.
        granted.remove(NodePermission.manage(folder));
        byNode.remove(NodePermission.modify(doc));
        assertEquals(sorted(g(other, "read")), grants(new NodePermissionCollection(sm, repository, sales).elements()));

        // An add before the first read still leaves the stored rows to load.
        NodePermissionCollection more = new NodePermissionCollection(sm, repository, staff);
        more.add(NodePermission.modify(doc));
        // more lists the stored read on other plus its own add, and not the removed manage on
        // folder.
        assertEquals(sorted(g(doc, "modify"), g(other, "read")), grants(more.elements()));
        NodePrincipalPermCollection moreByNode = new NodePrincipalPermCollection(sm, staff, doc);
        moreByNode.add(NodePermission.delete(doc));
        // After an add, the node-scoped collection still implies the stored read on other.
        assertTrue(moreByNode.implies(NodePermission.read(other)));
    }

    /** J9 on H2-Oracle: add and remove write and delete the principal's rows. */
    @Test
    public void principalPermissionsOracle() throws Exception {
        start("oracle");
        NodePermissionCollection mine = new NodePermissionCollection(sm, repository, sm.getPrincipal(alice));
        mine.add(NodePermission.manage(folder));
        mine.add(NodePermission.read(other));
        NodePrincipalPermCollection staff = new NodePrincipalPermCollection(sm, sm.getPrincipal("staff"), doc);
        staff.add(NodePermission.modify(doc));
        // Adds through either collection class write ACL rows that NodeAuthorizationImpl reads
        // back as members.
        assertEquals(sorted(alice), ids(acl(NodePermission.manage(folder)).members()));
        assertEquals(sorted("staff"), ids(acl(NodePermission.modify(doc)).members()));
        mine.remove(NodePermission.manage(folder));
        staff.remove(NodePermission.modify(doc));
        assertEquals(sorted(), ids(acl(NodePermission.manage(folder)).members()));
        assertEquals(sorted(), ids(acl(NodePermission.modify(doc)).members()));
        // Each removal deletes only its own row; alice's read on other stays.
        assertEquals(sorted(alice), ids(acl(NodePermission.read(other)).members()));
    }

    /** S2 on MariaDB and H2-MSSQL: the groups of the organizations a principal administers. */
    @Test
    public void managingGroups() throws Exception {
        for (String dialect : new String[] {"mysql", "sqlserver"}) {
            start(dialect);
            // bob administers o1, and only staff has orgid o1, so exactly one group is expected.
            Iterator<?> groups = sm.getManagingGroups(sm.getPrincipal(bob));
            // next is called without hasNext, so an empty result fails the test with an exception.
            assertEquals("staff", ((PassportIdentity) groups.next()).getID());
            assertFalse(groups.hasNext());
        }
    }

    /** A user's password question from its users row, and the user count, on MariaDB and H2-MSSQL. */
    @Test
    public void passwordQuestion() throws Exception {
        for (String dialect : new String[] {"mysql", "sqlserver"}) {
            start(dialect);
            // The question and answer are written straight to the users row, so the User object
            // must read them from storage.
            Databases.exec(ds, "update users set pwdquestion='pet?', pwdanswer='cat' where id='" + alice + "'");
            User user = (User) sm.getPrincipal(alice);
            // A wrong answer to the right question fails.
            assertTrue(user.checkQuestion("pet?", "cat") && !user.checkQuestion("pet?", "dog"));
            DaoFactory factory = sm.getDaoFactory();
            factory.open();
            try {
                // Two users: the alice and bob rows inserted by start.
                assertEquals(2, ((UserDao) factory.getDao(UserDao.class)).count());
            } finally {
                factory.close();
            }
        }
    }

    /** J10 on MariaDB: a role's actions on the node. */
    @Test
    public void rolesMysql() throws Exception {
        start("mysql");
        NodeRoleCollectionImpl roles = new NodeRoleCollectionImpl(sm, doc);
        NodeRole staff = roles.addRole(sm.getPrincipal("staff"));
        NodeRole sales = roles.addRole(sm.getPrincipal("sales"));
        staff.addAction("read");
        // setActions replaces the action set; the second call below drops modify and delete.
        sales.setActions(new String[] {"modify", "delete"});
        assertEquals(sorted("delete", "modify"), sorted(sales.getActions()));
        sales.setActions(new String[] {"read"});
        assertEquals(sorted("read"), sorted(sales.getActions()));
        sales.clearActions();
        assertEquals(0, sales.getActions().length);
        // Removing a role clears its actions, so the removed object itself reports none.
        roles.remove(staff);
        assertEquals(0, staff.getActions().length);
        // The collection returns the same role object it created for sales.
        assertSame(sales, roles.roles().next());
    }

    /** J10 on H2-Oracle: the roles stored on a node, read roles, a role by principal, removal. */
    @Test
    public void rolesOracle() throws Exception {
        start("oracle");
        NodeRoleCollectionImpl roles = new NodeRoleCollectionImpl(sm, doc);
        roles.addRole(sm.getPrincipal(alice)).setActions(new String[] {"read", "modify"});
        roles.addRole(sm.getPrincipal("staff")).addAction("read");
        roles.addRole(sm.getPrincipal("presales")).addAction("modify");
        // A vip row of type 0, which must not be counted as a role.
        grant(row(doc, "read", "vip", 0));

        // The node of a path, as the root node, reports the security repository; the marker row is no role.
        assertSame(repository, repository.getRootNode().getRepository());
        NodeRoleCollectionImpl stored = new NodeRoleCollectionImpl(sm, repository.getNodeByPath("/folder/doc"));
        // All three principals with rows on doc are listed; vip is not.
        assertEquals(sorted(alice, "presales", "staff"), ids(stored.roles()));
        // Only roles holding read: alice (read, modify) and staff; presales holds modify only.
        assertEquals(sorted(alice, "staff"), ids(stored.readRoles()));
        NodeRole role = stored.getRole(sm.getPrincipal(alice));
        assertEquals(PassportIdentity.USER, role.getPrincipalType());
        assertEquals(sorted("modify", "read"), sorted(role.getActions()));
        // No role for sales, although alice is a sales node: the lookup takes the principal
        // itself, not its groups.
        assertNull(stored.getRole(sm.getPrincipal("sales")));
        stored.remove(stored.getRole(sm.getPrincipal("staff")));
        // A fresh collection shows that the removal was stored.
        assertEquals(sorted(alice, "presales"), ids(new NodeRoleCollectionImpl(sm, doc).roles()));
        NodeRoleCollectionImpl added = new NodeRoleCollectionImpl(sm, doc);
        added.addRole(sm.getPrincipal("staff"));
        // A role added with no actions is listed by the same collection next to the stored ones.
        assertEquals(sorted(alice, "presales", "staff"), ids(added.roles()));
    }

    /** J11 on MariaDB: a principal's definition permissions and the ACL write and delete rows. */
    @Test
    public void definitionAclMysql() throws Exception {
        start("mysql");
        // All assertions below count the whole table, so they expect the only rows in it to be
        // those written here.
        DefinitionPermissionCollection staff = new DefinitionPermissionCollection(sm, repository, sm.getPrincipal("staff"));
        staff.add(NodeDefinitionPermission.create(article));
        staff.add(NodeDefinitionPermission.read(article));
        staff.add(NodeDefinitionPermission.modify(article));
        staff.remove(NodeDefinitionPermission.modify(article));
        // Three adds and one remove leave two rows: create and read on article for staff.
        assertEquals(2, count("node_definition_authorization"));
        // removeMember on the create ACL deletes staff's create row.
        new NodeDefinitionAuthorizationImpl(sm, repository, NodeDefinitionPermission.create(article))
                .removeMember(sm.getPrincipal("staff"));
        assertEquals(1, count("node_definition_authorization"));
        // clear on the read ACL deletes the last row.
        new NodeDefinitionAuthorizationImpl(sm, repository, NodeDefinitionPermission.read(article)).clear();
        assertEquals(0, count("node_definition_authorization"));
    }

    /** J11 on H2-Oracle: members, those a manager's groups hold, remove, clear. */
    @Test
    public void definitionAclOracle() throws Exception {
        start("oracle");
        NodeDefinitionPermission create = NodeDefinitionPermission.create(article);
        DefinitionPermissionCollection mine = new DefinitionPermissionCollection(sm, repository, sm.getPrincipal(alice));
        mine.add(create);
        new DefinitionPermissionCollection(sm, repository, sm.getPrincipal("staff")).add(create);
        new DefinitionPermissionCollection(sm, repository, sm.getPrincipal("presales")).add(create);
        // A definition row with no principal type, which members must skip.
        NodeDefinitionAuthorizationData vip = new NodeDefinitionAuthorizationData();
        vip.setDefinitionID("article");
        vip.setAction("create");
        vip.setPrincipalID("vip");
        grant(vip);

        NodeDefinitionAuthorizationImpl acl = new NodeDefinitionAuthorizationImpl(sm, repository, create);
        // The vip row is not among the members.
        assertEquals(sorted(alice, "presales", "staff"), ids(acl.members()));
        // bob manages staff, which alice (a sales node) and staff are of.
        assertEquals(sorted(alice, "staff"), ids(acl.members(sm.getPrincipal(bob))));
        // Removing through alice's collection deletes her create row, so only presales and staff
        // remain for the ACL calls below.
        mine.remove(create);
        assertTrue(acl.removeMember(sm.getPrincipal("presales")));
        // getMembers reflects both removals.
        assertEquals(sorted("staff"), ids(acl.getMembers()));
        acl.clear();
        // clear removes the remaining staff row.
        assertEquals(sorted(), ids(acl.members()));
    }

    /** J11 on H2-MSSQL: an add before the first read still leaves the stored rows to load. */
    @Test
    public void definitionPermissionsSqlserver() throws Exception {
        start("sqlserver");
        PassportIdentity staff = sm.getPrincipal("staff");
        new DefinitionPermissionCollection(sm, repository, staff).add(NodeDefinitionPermission.create(article));
        DefinitionPermissionCollection more = new DefinitionPermissionCollection(sm, repository, staff);
        more.add(NodeDefinitionPermission.delete(article));
        // more only added delete, yet implies create from the row stored by the earlier
        // collection.
        assertTrue(more.implies(NodeDefinitionPermission.create(article)));
        // filter(article) yields both create and delete.
        assertEquals(2, Collections.list(more.filter(article)).size());
    }

    /** J11 on H2-MSSQL: inheritance of a definition permission, kept as a marker row. */
    @Test
    public void definitionInheritSqlserver() throws Exception {
        // Its own minimal setup: only the article definition and no nodes or users, since only
        // definition ACL inheritance is tested; it overwrites the fields start would set.
        ds = Databases.sqlserver();
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('article', null)");
        content = new RepositoryImpl();
        content.setDataSource(ds);
        content.setDao("sqlserver");
        content.init();
        sm = new SecurityManagerImpl();
        sm.setDataSource(ds);
        sm.setDao("sqlserver");
        sm.setRepository(content);
        sm.init();
        NodeDefinitionPermission create =
                NodeDefinitionPermission.create(content.getDefinitionManager().getDefinition("article"));
        // Every step uses a new ACL object, so each read sees only the stored marker row.
        new NodeDefinitionAuthorizationImpl(sm, sm.getRepository(), create).setInherit(false);
        assertFalse(new NodeDefinitionAuthorizationImpl(sm, sm.getRepository(), create).isInherit());
        new NodeDefinitionAuthorizationImpl(sm, sm.getRepository(), create).setInherit(true);
        assertTrue(new NodeDefinitionAuthorizationImpl(sm, sm.getRepository(), create).isInherit());
        NodeDefinitionAuthorizationImpl acl = new NodeDefinitionAuthorizationImpl(sm, sm.getRepository(), create);
        // clear removes the marker row, so the ACL inherits again.
        acl.setInherit(false);
        acl.clear();
        assertTrue(acl.isInherit());
    }
}
