package com.braravik.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braravik.longcon.Databases;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import javax.sql.RowSet;

import org.junit.Test;

public class JdbcDaoTest {

    /** The DAO that test.properties maps to Dao. */
    public static class TestDao extends JdbcDao {
    }

    private static TestDao dao(DataSource ds) throws SQLException {
        TestDao dao = new TestDao();
        dao.connection = ds.getConnection();
        return dao;
    }

    /** Runs sql with the values bound in order and returns the PKID column. */
    private static List<String> pkids(Connection con, String sql, Object... values)
            throws SQLException {
        PreparedStatement command = con.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                command.setObject(i + 1, values[i]);
            }
            ResultSet rs = command.executeQuery();
            List<String> result = new ArrayList<String>();
            while (rs.next()) {
                result.add(rs.getString("PKID"));
            }
            return result;
        } finally {
            command.close();
        }
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    private static void nodes(DataSource ds, String parent, String... ids) throws SQLException {
        Connection con = ds.getConnection();
        PreparedStatement command = con.prepareStatement(
                "insert into node (PKID, PARENT_ID, ORDERNO) values (?, ?, ?)");
        for (int i = 0; i < ids.length; i++) {
            command.setString(1, ids[i]);
            command.setString(2, parent);
            command.setInt(3, i + 1);
            command.executeUpdate();
        }
        con.close();
    }

    @Test
    public void factoryMapsCommitsAndRollsBack() throws Exception {
        DataSource ds = Databases.oracle();
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.common.dao.test");

        JdbcDaoFactory factory = new JdbcDaoFactory(ds, provider);
        factory.open();
        TestDao dao = (TestDao) factory.getDao(Dao.class);
        dao.connection.createStatement().execute("insert into node (PKID) values ('kept')");
        factory.close();

        factory = new JdbcDaoFactory(ds, provider);
        factory.open();
        dao = (TestDao) factory.getDao(Dao.class);
        dao.connection.createStatement().execute("insert into node (PKID) values ('dropped')");
        factory.rollback();
        factory.close();

        Connection con = ds.getConnection();
        assertEquals(Arrays.asList("kept"), pkids(con, "select PKID from node"));
        con.close();
        try {
            factory.getDao(Runnable.class);
            fail("an unmapped interface has no DAO");
        } catch (DaoException expected) {
        }
        try {
            provider.addMappingFile("com.braravik.common.dao.missing");
            fail("a missing mapping file");
        } catch (DaoException expected) {
        }
    }

    /** Pages as the Oracle DAOs bind: their values, then fromIndex + number, then fromIndex. */
    @Test
    public void oraclePaging() throws Exception {
        DataSource ds = Databases.oracle();
        nodes(ds, "p", "n1", "n2", "n3", "n4", "n5");
        TestDao dao = dao(ds);
        String sql = dao.toRangeQuery("select * from node where PARENT_ID = ? order by ORDERNO desc");
        assertEquals(Arrays.asList("n4", "n3"), pkids(dao.connection, sql, "p", 3, 1));
        // BlobValueLoaderDao reads index 0 with the bounds 1, 0
        assertEquals(Arrays.asList("n5"), pkids(dao.connection, sql, "p", 1, 0));
    }

    /** Same bounds as Oracle, on a query sorted with TOP as QuerySqlserverImpl writes it. */
    @Test
    public void sqlserverPaging() throws Exception {
        DataSource ds = Databases.sqlserver();
        nodes(ds, "p", "n1", "n2", "n3", "n4", "n5");
        Connection con = ds.getConnection();
        String sql = JdbcDao.toRangeQueryForSqlserver(
                "select top 100 percent * from node where PARENT_ID = ? order by ORDERNO desc");
        assertEquals(Arrays.asList("n4", "n3"), pkids(con, sql, "p", 3, 1));
        con.close();
    }

    /** LIMIT takes the offset then the count; the recursive clause is spliced into in ( ). */
    @Test
    public void mysqlPagingAndRecursiveClause() throws Exception {
        DataSource ds = Databases.mysql();
        nodes(ds, "p", "n1", "n2", "n3", "n4", "n5");
        nodes(ds, "r", "a", "c");
        nodes(ds, "a", "b");
        nodes(ds, "b", "q'\\");
        nodes(ds, "q'\\", "z");
        TestDao dao = dao(ds);
        String sql = dao.toRangeQueryForMysql(
                "select * from node where PARENT_ID = ? order by ORDERNO desc");
        assertEquals(Arrays.asList("n4", "n3"), pkids(dao.connection, sql, "p", 1, 2));

        // as QueryMysqlImpl.filterByParent(a, true): the nodes below a
        String below = "select * from node c where c.parent_id in ( %s ) order by PKID";
        String clause = dao.getClauseForRecursive("node", "pkid", "parent_id", "a", null, "pkid");
        assertEquals(set("b", "q'\\", "z"),
                new HashSet<String>(pkids(dao.connection, String.format(below, clause))));
        clause = dao.getClauseForRecursive("node", "pkid", "parent_id", "none", null, "pkid");
        assertEquals(0, pkids(dao.connection, String.format(below, clause)).size());
        dao.connection.close();
    }

    /** The definition subtree (SqlserverNodeTypeDao) and the super chains (the ACL DAOs). */
    @Test
    public void sqlserverRecursiveClauses() throws Exception {
        DataSource ds = Databases.sqlserver();
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('root', null)");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('mid', 'root')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('other', 'root')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('leaf', 'mid')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('l''\\', 'mid')");
        Databases.exec(ds, "insert into node_type (PKID, DEFINITION) values ('n1', 'leaf')");
        TestDao dao = dao(ds);
        String in = "select d.pkid from node_definition d where d.pkid in ( %s )";

        String clause = dao.getClauseForRecursiveSqlserver("node_definition", "pkid", "super_id",
                "mid", null, "pkid");
        assertEquals(set("mid", "leaf", "l'\\"),
                new HashSet<String>(pkids(dao.connection, String.format(in, clause))));
        clause = dao.getClauseForRecursiveSqlserver("node_definition", "super_id", "pkid", null,
                "leaf", "pkid");
        assertEquals(set("leaf", "mid", "root"),
                new HashSet<String>(pkids(dao.connection, String.format(in, clause))));
        clause = dao.getClauseForRecursiveSqlserverSQL("node_definition", "super_id", "pkid", null,
                "select t.definition from node_type t where t.pkid='n1'", "pkid");
        assertEquals(set("leaf", "mid", "root"),
                new HashSet<String>(pkids(dao.connection, String.format(in, clause))));
        clause = dao.getClauseForRecursiveSqlserverSQL("node_definition", "super_id", "pkid", null,
                "select 'mid'", "pkid");
        assertEquals(set("mid", "root"),
                new HashSet<String>(pkids(dao.connection, String.format(in, clause))));
        dao.connection.close();
    }

    /** Ids stay unique across threads; a NULL sum counts 0; a row set outlives its statement. */
    @Test
    public void helpers() throws Exception {
        final Set<Long> ids = java.util.Collections.synchronizedSet(new HashSet<Long>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 1000; i++) {
                        ids.add(JdbcDao.getNextID());
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(4000, ids.size());

        DataSource ds = Databases.oracle();
        TestDao dao = dao(ds);
        assertEquals(0, dao.queryInt(dao.connection.prepareStatement("select sum(ORDERNO) from node")));
        nodes(ds, "p", "n1", "n2");
        PreparedStatement command = dao.connection.prepareStatement(
                "select PKID from node order by PKID");
        RowSet rows = dao.createCacheRowSet(command);
        dao.close(command);
        dao.connection.close();
        assertTrue(rows.next());
        assertEquals("n1", rows.getString("PKID"));
        assertTrue(rows.next());
        assertEquals("n2", rows.getString(1));
    }
}
