/*
 * Runs one node-ACL scenario and one definition-ACL scenario against each dialect's DAOs. A
 * byPrincipal flag skips the principal-inheritance lookups where that dialect's SQL can't run on
 * the test database. Each scenario opens its own factory, seeds grants with create and checks
 * every finder. It then runs the update and delete methods in an order where each check depends on
 * the rows the earlier steps left, and closes the factory in finally. hierarchy seeds the
 * definition tree and node type that the inherited lookups walk; open, hierarchy and string are
 * package-visible and reused by the other DAO tests.
 */
package com.braravik.longcon.repository.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
import com.braravik.longcon.security.data.PrincipalTypeData;

/**
 * The node and node definition ACL DAOs of each dialect, reached through the dialect's
 * repository mapping file. Definitions: base, sub (super base); node type t1 of definition sub.
 */
public class AuthorizationDaoTest {

    @Test
    public void mysql() throws Exception {
        DataSource ds = hierarchy(Databases.mysql());
        nodeAcl(ds, "mysql", true);
        // The definition ACL's principal lookups are Oracle CONNECT BY: not run on MariaDB.
        definitionAcl(ds, "mysql", false);
    }

    @Test
    public void oracle() throws Exception {
        // The principal lookups (direct and inherited) are CONNECT BY, which H2 does not run.
        DataSource ds = hierarchy(Databases.oracle());
        nodeAcl(ds, "oracle", false);
        definitionAcl(ds, "oracle", false);
    }

    @Test
    public void sqlserver() throws Exception {
        // SQL Server is the only dialect here on which both inherited principal lookups run.
        DataSource ds = hierarchy(Databases.sqlserver());
        nodeAcl(ds, "sqlserver", true);
        definitionAcl(ds, "sqlserver", true);
    }

    /** A factory on the dialect's repository mapping file, opened. */
    static JdbcDaoFactory open(DataSource ds, String dialect) throws Exception {
        // The dialect names the mapping file, so "oracle" gives
        // com.braravik.longcon.repository.oracle. The factory is opened before getDao can be used,
        // and the caller must close it.
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.repository." + dialect);
        JdbcDaoFactory factory = new JdbcDaoFactory(ds, provider);
        factory.open();
        return factory;
    }

    static DataSource hierarchy(DataSource ds) throws Exception {
        // base is a root and sub has super_id base; node type t1 belongs to sub. The byPrincipal
        // checks resolve t1 and sub up to base through these rows.
        Databases.exec(ds, "insert into node_definition(pkid, super_id) values ('base', null)");
        Databases.exec(ds, "insert into node_definition(pkid, super_id) values ('sub', 'base')");
        Databases.exec(ds, "insert into node_type(pkid, definition) values ('t1', 'sub')");
        return ds;
    }

    /**
     * A one-element VARCHAR bind list for the single placeholder in the search and count queries.
     */
    static SQLParameter[] string(String value) {
        return new SQLParameter[] {new SQLParameter(Types.VARCHAR, value)};
    }

    private static void nodeAcl(DataSource ds, String dialect, boolean byPrincipal) throws Exception {
        JdbcDaoFactory factory = open(ds, dialect);
        try {
            NodeAuthorizationDao dao = (NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class);
            // n1 gets four grants (u1 read with quota 5, u1 write, u2 read, base write) and n2
            // gets one. The definition id base is also used as a principal.
            dao.create(grant("u1", "n1", "read", 5));
            dao.create(grant("u1", "n1", "write", 0));
            dao.create(grant("u2", "n1", "read", 0));
            dao.create(grant("base", "n1", "write", 0));
            dao.create(grant("u1", "n2", "read", 0));

            // Returned in no asserted order, so the actions are sorted before comparing.
            assertEquals(Arrays.asList("read", "write"), sorted(dao.findActions("n1", "u1")));
            // u1 holds two rows on n1 but is listed once, giving three principals.
            assertEquals(Arrays.asList("base", "u1", "u2"), principals(dao.findPrincsByNode("n1")));
            // base is left out because it holds only write on n1.
            assertEquals(Arrays.asList("u1", "u2"), principals(dao.findReadPrincsByNode("n1")));
            assertEquals(Arrays.asList("u1/read", "u2/read"), sorted(rows(dao.findPrincipalByAuthorization("n1", "read"))));
            assertEquals(4, dao.findByNode("n1").length);
            if (byPrincipal) {
                // Direct grants, then inherited ones: t1's definition sub inherits from base,
                // and so does sub itself.
                assertEquals(5, dao.findAuthorizationByPrincipal("n1", "read", "u1").getQuota());
                // An action with no grant gives null, not an exception.
                assertNull(dao.findAuthorizationByPrincipal("n1", "delete", "u1"));
                assertEquals("base", dao.findAuthorizationByPrincipal("n1", "write", "t1").getPrincipalID());
                assertEquals("base", dao.findAuthorizationByPrincipal("n1", "write", "sub").getPrincipalID());
                // base holds only write on n1, so t1 inherits no read.
                assertNull(dao.findAuthorizationByPrincipal("n1", "read", "t1"));
                assertEquals(Arrays.asList("base/write"), rows(dao.findByPrincipal("t1")));
                // The lookup spans nodes: u1's read on n1 and on n2, plus its write on n1.
                assertEquals(Arrays.asList("u1/read", "u1/read", "u1/write"), sorted(rows(dao.findByPrincipal("u1"))));
            }

            // The ordered n1 rows are base/write, u1/read, u1/write, u2/read. The arguments 1 and
            // 2 return the second and third, so the page starts after one row and takes two.
            String query = "select * from node_authorization where node_id=? order by principal_id, action";
            assertEquals(Arrays.asList("u1/read", "u1/write"), rows(dao.search(query, string("n1"), 1, 2)));
            // The count covers all four n1 rows, with no paging.
            assertEquals(4, dao.countResultNum("select count(*) from node_authorization where node_id=?", string("n1")));

            // Moves u2's grant on n1 to u3, leaving none under u2.
            dao.updataPrincipal("n1", "u2", "u3");
            assertEquals(Arrays.asList("read"), sorted(dao.findActions("n1", "u3")));
            assertEquals(0, dao.findActions("n1", "u2").length);
            dao.delete(grant("u1", "n1", "write", 0));
            assertEquals(Arrays.asList("read"), sorted(dao.findActions("n1", "u1")));
            // Removes read on n1 for every principal (u1 and u3), leaving only base/write.
            dao.deleteByNodeAndAction("n1", "read");
            assertEquals(Arrays.asList("base/write"), rows(dao.findByNode("n1")));
            // Clears principal base's remaining write on n1, which empties n1.
            dao.clearActions("n1", "base");
            assertEquals(0, dao.findByNode("n1").length);
            // n2's row has been untouched until now, so this removes exactly that one grant.
            dao.deleteByNode("n2");
            assertEquals(0, dao.findByNode("n2").length);
        } finally {
            factory.close();
        }
    }

    private static void definitionAcl(DataSource ds, String dialect, boolean byPrincipal) throws Exception {
        JdbcDaoFactory factory = open(ds, dialect);
        try {
            NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao) factory
                    .getDao(NodeDefinitionAuthorizationDao.class);
            // u1 gets read and write on sub; u2 gets read on base; principal base gets write on
            // base.
            dao.create(grant("u1", "sub", "read"));
            dao.create(grant("u1", "sub", "write"));
            dao.create(grant("u2", "base", "read"));
            dao.create(grant("base", "base", "write"));

            // Only u1's read on sub matches; the write row is filtered out by action.
            assertEquals(Arrays.asList("u1/sub/read"), rows(dao.findByPrincipalAndAction("u1", "read")));
            assertEquals(Arrays.asList("read", "write"), sorted(dao.findActions("sub", "u1")));
            assertEquals(Arrays.asList("base", "u2"), principals(dao.findPrincsByNode("base")));
            // Principal base holds only write on definition base, so u2 is the sole reader.
            assertEquals(Arrays.asList("u2"), principals(dao.findReadPrincsByNode("base")));
            assertEquals(Arrays.asList("u2/base/read"), rows(dao.findPrincipalByAuthorization("base", "read")));
            assertEquals(2, dao.findByNode("sub").length);
            if (byPrincipal) {
                // A grant on base holds for sub; principal t1 and sub inherit base's grants.
                assertEquals("u1", dao.findAuthorizationByPrincipal("sub", "read", "u1").getPrincipalID());
                // u2's read on sub comes from its grant on base, and the returned row keeps
                // definition base.
                assertEquals("base", dao.findAuthorizationByPrincipal("sub", "read", "u2").getDefinitionID());
                // Inheritance runs from super to sub only: u1's grant on sub does not hold for
                // base.
                assertNull(dao.findAuthorizationByPrincipal("base", "read", "u1"));
                assertEquals("base", dao.findAuthorizationByPrincipal("sub", "write", "t1").getPrincipalID());
                assertEquals(Arrays.asList("base/base/write"), rows(dao.findByPrincipal("t1")));
                assertEquals(Arrays.asList("base/base/write"), rows(dao.findByPrincipal("sub")));
            }

            // With no bind parameters, the ordered rows are base/base/write, u1/sub/read,
            // u1/sub/write, u2/base/read. The page again skips one row and takes two.
            String query = "select * from node_definition_authorization order by principal_id, definition_id, action";
            assertEquals(Arrays.asList("u1/sub/read", "u1/sub/write"), rows(dao.search(query, null, 1, 2)));
            // Definition base has two rows: u2 read and base write.
            assertEquals(2, dao.countResultNum(
                    "select count(*) from node_definition_authorization where definition_id=?", string("base")));

            // Renames u1 to u3 on sub, keeping both of its actions.
            dao.updataPrincipal("sub", "u1", "u3");
            assertEquals(Arrays.asList("read", "write"), sorted(dao.findActions("sub", "u3")));
            dao.delete(grant("u3", "sub", "write"));
            assertEquals(Arrays.asList("read"), sorted(dao.findActions("sub", "u3")));
            // Removes u3's remaining read, which was the last row on sub.
            dao.clearActions("sub", "u3");
            assertEquals(0, dao.findByNode("sub").length);
            // Drops u2's read on base, leaving only principal base's write.
            dao.deleteByNodeAndAction("base", "read");
            assertEquals(Arrays.asList("base/base/write"), rows(dao.findByNode("base")));
            dao.deleteByNode("base");
            assertEquals(0, dao.findByNode("base").length);
        } finally {
            factory.close();
        }
    }

    /**
     * Every grant uses principal type 1 and differs only by principal, node, action and quota.
     */
    private static NodeAuthorizationData grant(String principal, String node, String action, int quota) {
        NodeAuthorizationData data = new NodeAuthorizationData();
        data.setPrincipalID(principal);
        data.setPrincipalType(1);
        data.setNodeID(node);
        data.setAction(action);
        data.setQuota(quota);
        return data;
    }

    /**
     * Definition grants carry no quota, unlike node grants.
     */
    private static NodeDefinitionAuthorizationData grant(String principal, String definition, String action) {
        NodeDefinitionAuthorizationData data = new NodeDefinitionAuthorizationData();
        data.setPrincipalID(principal);
        data.setPrincipalType(1);
        data.setDefinitionID(definition);
        data.setAction(action);
        return data;
    }

    private static List<String> sorted(String[] values) {
        // Copies the array into a new list, so sorting leaves the DAO's array untouched.
        return sorted(new ArrayList<String>(Arrays.asList(values)));
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    /**
     * Principal names are sorted, so the checks do not depend on row order.
     */
    private static List<String> principals(PrincipalTypeData[] data) {
        List<String> list = new ArrayList<String>();
        for (PrincipalTypeData d : data) {
            list.add(d.getPrincipal());
        }
        Collections.sort(list);
        return list;
    }

    /** "principal/action" per row, in row order. */
    private static List<String> rows(NodeAuthorizationData[] data) {
        List<String> list = new ArrayList<String>();
        for (NodeAuthorizationData d : data) {
            list.add(d.getPrincipalID() + "/" + d.getAction());
        }
        return list;
    }

    /** "principal/definition/action" per row, in row order. */
    private static List<String> rows(NodeDefinitionAuthorizationData[] data) {
        List<String> list = new ArrayList<String>();
        for (NodeDefinitionAuthorizationData d : data) {
            list.add(d.getPrincipalID() + "/" + d.getDefinitionID() + "/" + d.getAction());
        }
        return list;
    }
}
