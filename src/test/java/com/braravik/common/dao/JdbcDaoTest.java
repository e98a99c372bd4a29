/*
 * Runs JdbcDao's dialect helpers against fresh databases from Databases. The checks cover paging
 * wrappers, recursive IN clauses, factory commit and rollback, ID uniqueness under threads, NULL
 * sums and cached row sets. Rows are inserted with nodes, queried with the pkids helpers and
 * compared as ordered lists. Recursive results are compared as sets.
 */
package com.braravik.common.dao;

import static org.junit.Assert.assertEquals;

import com.braravik.longcon.Databases;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * Sets the connection field directly, so the DAO runs on the test's connection without a
     * factory.
     */
    private static TestDao dao(Connection con) {
        TestDao dao = new TestDao();
        dao.connection = con;
        return dao;
    }

    /** The PKID column of the rows. */
    private static List<String> pkids(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<String>();
        while (rs.next()) {
            result.add(rs.getString("PKID"));
        }
        return result;
    }

    /** Runs sql with the values bound in order and returns the PKID column. */
    private static List<String> pkids(Connection con, String sql, Object... values)
            throws SQLException {
        // Values are bound by 1-based position, in argument order.
        try (PreparedStatement command = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                command.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = command.executeQuery()) {
                return pkids(rs);
            }
        }
    }

    /** The PKIDs that query selects with clause spliced into its in ( %s ). */
    private static Set<String> in(Connection con, String query, String clause)
            throws SQLException {
        // The query must hold one %s. The clause is passed as a format argument, so its text is
        // inserted as-is.
        return new HashSet<String>(pkids(con, String.format(query, clause)));
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    private static void exec(Connection con, String sql) throws SQLException {
        try (Statement statement = con.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Siblings get ORDERNO 1, 2, … in argument order, so n1..n5 under p are numbered 1..5.
     */
    private static void nodes(DataSource ds, String parent, String... ids) throws SQLException {
        try (Connection con = ds.getConnection(); PreparedStatement command = con.prepareStatement(
                "insert into node (PKID, PARENT_ID, ORDERNO) values (?, ?, ?)")) {
            for (int i = 0; i < ids.length; i++) {
                command.setString(1, ids[i]);
                command.setString(2, parent);
                command.setInt(3, i + 1);
                command.executeUpdate();
            }
        }
    }

    @Test
    public void factoryMapsCommitsAndRollsBack() throws Exception {
        DataSource ds = Databases.oracle();
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.common.dao.test");
        JdbcDaoFactory factory = new JdbcDaoFactory(ds, provider);
        for (String id : new String[] {"kept", "dropped"}) {
            factory.open();
            try {
                // The cast holds only because the test mapping maps Dao to TestDao.
                exec(((TestDao) factory.getDao(Dao.class)).connection,
                        "insert into node (PKID) values ('" + id + "')");
                // Closing without rollback keeps the insert, and rollback before close drops it;
                // the final assertion expects only "kept".
                if (id.equals("dropped")) {
                    factory.rollback();
                }
            } finally {
                factory.close();
            }
        }
        try (Connection con = ds.getConnection()) {
            assertEquals(Arrays.asList("kept"), pkids(con, "select PKID from node"));
        }
    }

    /** Each wrapper gives the second page of two; Oracle and SQL Server bind end then start. */
    @Test
    public void pagingWrappers() throws Exception {
        // Descending ORDERNO gives n5, n4, n3, n2, n1. Binding end 3 and start 1 keeps positions 2
        // and 3, which are n4 and n3.
        String sql = "select * from node where PARENT_ID = ? order by ORDERNO desc";
        DataSource oracle = Databases.oracle();
        nodes(oracle, "p", "n1", "n2", "n3", "n4", "n5");
        try (Connection con = oracle.getConnection()) {
            assertEquals(Arrays.asList("n4", "n3"),
                    pkids(con, dao(con).toRangeQuery(sql), "p", 3, 1));
        }
        // a derived table with ORDER BY needs TOP, as QuerySqlserverImpl writes it
        DataSource sqlserver = Databases.sqlserver();
        nodes(sqlserver, "p", "n1", "n2", "n3", "n4", "n5");
        try (Connection con = sqlserver.getConnection()) {
            // Without TOP, the wrapped query would hold ORDER BY inside a derived table.
            assertEquals(Arrays.asList("n4", "n3"), pkids(con, JdbcDao.toRangeQueryForSqlserver(
                    sql.replace("select *", "select top 100 percent *")), "p", 3, 1));
        }
    }

    /** LIMIT takes the offset then the count; the recursive clause is spliced into in ( ). */
    @Test
    public void mysqlPagingAndRecursiveClause() throws Exception {
        DataSource ds = Databases.mysql();
        nodes(ds, "p", "n1", "n2", "n3", "n4", "n5");
        // This builds r→a, r→c, a→b, b→q'\ and q'\→z, so below a lie b, q'\ and z, while c is a
        // sibling. The quote and backslash check that IDs pass through the clause intact.
        nodes(ds, "r", "a", "c");
        nodes(ds, "a", "b");
        nodes(ds, "b", "q'\\");
        nodes(ds, "q'\\", "z");
        try (Connection con = ds.getConnection()) {
            TestDao dao = dao(con);
            // MySQL binds offset 1 and count 2, which skips n5 and takes n4 and n3.
            assertEquals(Arrays.asList("n4", "n3"), pkids(con, dao.toRangeQueryForMysql(
                    "select * from node where PARENT_ID = ? order by ORDERNO desc"), "p", 1, 2));

            // as QueryMysqlImpl.filterByParent(a, true): the nodes below a, or none
            String below = "select * from node c where c.parent_id in ( %s )";
            assertEquals(set("b", "q'\\", "z"), in(con, below,
                    dao.getClauseForRecursive("node", "pkid", "parent_id", "a", null, "pkid")));
            // An unknown start gives an empty set, so the spliced clause must still be valid SQL
            // with no rows.
            assertEquals(set(), in(con, below,
                    dao.getClauseForRecursive("node", "pkid", "parent_id", "none", null, "pkid")));
        }
    }

    /** The definition subtree (SqlserverNodeTypeDao) and the super chains (the ACL DAOs). */
    @Test
    public void sqlserverRecursiveClauses() throws Exception {
        DataSource ds = Databases.sqlserver();
        // The definitions are root←mid←leaf, root←other and mid←l'\; in the SQL literal a doubled
        // quote stands for one quote.
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('root', null)");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('mid', 'root')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('other', 'root')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('leaf', 'mid')");
        Databases.exec(ds, "insert into node_definition (PKID, SUPER_ID) values ('l''\\', 'mid')");
        Databases.exec(ds, "insert into node_type (PKID, DEFINITION) values ('n1', 'leaf')");
        String definitions = "select d.pkid from node_definition d where d.pkid in ( %s )";
        try (Connection con = ds.getConnection()) {
            TestDao dao = dao(con);
            // Walking down from mid along super_id includes mid itself and leaves out root and
            // other.
            assertEquals(set("mid", "leaf", "l'\\"), in(con, definitions,
                    dao.getClauseForRecursiveSqlserver("node_definition", "pkid", "super_id", "mid",
                            null, "pkid")));
            // Swapping the two key columns walks up from leaf to root instead.
            assertEquals(set("leaf", "mid", "root"), in(con, definitions,
                    dao.getClauseForRecursiveSqlserver("node_definition", "super_id", "pkid", null,
                            "leaf", "pkid")));
            // Here the start comes from a subquery; n1's definition is leaf, so the chain is the
            // same as above.
            assertEquals(set("leaf", "mid", "root"), in(con, definitions,
                    dao.getClauseForRecursiveSqlserverSQL("node_definition", "super_id", "pkid",
                            null, "select t.definition from node_type t where t.pkid='n1'",
                            "pkid")));
        }
    }

    /** Ids stay unique across threads; a NULL sum counts 0; a row set outlives its statement. */
    @Test
    public void helpers() throws Exception {
        // Four threads make 1000 IDs each; any duplicate would shrink the set below 4000.
        final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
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
        RowSet rows;
        try (Connection con = ds.getConnection();
                PreparedStatement sum = con.prepareStatement("select sum(ORDERNO) from node");
                PreparedStatement select = con.prepareStatement(
                        "select PKID from node order by PKID")) {
            // SUM over an empty table is SQL NULL, which queryInt must turn into 0.
            assertEquals(0, dao(con).queryInt(sum));
            // The rows are inserted on a separate connection after the sum but before the select
            // runs.
            nodes(ds, "p", "n1", "n2");
            // The row set is read after the try closes the connection and both statements.
            rows = dao(con).createCacheRowSet(select);
        }
        assertEquals(Arrays.asList("n1", "n2"), pkids(rows));
    }
}
