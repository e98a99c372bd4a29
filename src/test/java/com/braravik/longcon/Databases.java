/*
 * Creates a fresh database for each test call. MariaDB is dropped and re-created under the catalog
 * named in its URL, while H2 gets a new in-memory name each time. Both then load the dialect's
 * schema script through loadSchema. That parser splits the script into plain statements and
 * procedure blocks, and only MariaDB runs the blocks.
 */
package com.braravik.longcon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The test databases: MariaDB for the MySQL dialect, H2 in Oracle and
 * MSSQLServer mode as the stand-in for the servers that cannot be had here.
 * Each call gives a fresh database with the dialect's schema loaded.
 */
public final class Databases {
    /**
     * The system property overrides the default URL.
     */
    public static final String MYSQL_URL = System.getProperty("longcon.mysql.url",
            "jdbc:mariadb://127.0.0.1:3307/longcon?user=longcon&password=longcon");
    /**
     * Shared by both H2 dialects, so successive calls give names such as oracle1 and then
     * sqlserver2, and never reuse one.
     */
    private static final AtomicInteger count = new AtomicInteger();

    private Databases() {
    }

    /** A freshly re-created MariaDB database with schema/mysql.sql loaded. */
    public static DataSource mysql() throws Exception {
        MariaDbDataSource ds = new MariaDbDataSource(MYSQL_URL);
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            String db = con.getCatalog();
            // a connection a failed test left open must not block the next test for long
            st.execute("SET SESSION lock_wait_timeout=20");
            // The same catalog is reused for every call, so each call wipes what earlier tests
            // left.
            st.execute("DROP DATABASE IF EXISTS " + db);
            st.execute("CREATE DATABASE " + db);
            // Switches this connection to the new catalog so the schema loads into it.
            st.execute("USE " + db);
            // Procedure blocks are run only here; the H2 databases skip them.
            loadSchema(con, "mysql", true);
        }
        return ds;
    }

    /** A fresh in-memory H2 database in Oracle mode with schema/oracle.sql loaded. */
    public static DataSource oracle() throws Exception {
        return h2("Oracle", "oracle");
    }

    /** A fresh in-memory H2 database in MSSQLServer mode with schema/sqlserver.sql loaded. */
    public static DataSource sqlserver() throws Exception {
        return h2("MSSQLServer", "sqlserver");
    }

    private static DataSource h2(String mode, String dialect) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the schema connection closes;
        // NON_KEYWORDS=VALUE lets VALUE be used as an identifier.
        ds.setURL("jdbc:h2:mem:" + dialect + count.incrementAndGet() + ";MODE=" + mode
                + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
        try (Connection con = ds.getConnection()) {
            loadSchema(con, dialect, false);
        }
        return ds;
    }

    /** Runs one statement. */
    public static void exec(DataSource ds, String sql) throws SQLException {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Loads schema/&lt;dialect&gt;.sql: statements end with ';' at the end of a
     * line; a procedure block starts with CREATE [OR REPLACE] PROCEDURE and ends
     * at a line holding only '/'; lines starting with '--' are skipped.
     */
    public static void loadSchema(Connection con, String dialect, boolean procedures)
            throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Databases.class.getResourceAsStream("/schema/" + dialect + ".sql"),
                StandardCharsets.UTF_8)); Statement st = con.createStatement()) {
            StringBuilder sql = new StringBuilder();
            boolean block = false;
            for (String line; (line = in.readLine()) != null;) {
                String t = line.trim();
                // Blank and comment lines are dropped only between statements; inside a statement
                // they are kept.
                if (sql.length() == 0 && (t.isEmpty() || t.startsWith("--")))
                    continue;
                if (sql.length() == 0)
                    block = t.toUpperCase().matches("CREATE\\s+(OR\\s+REPLACE\\s+)?PROCEDURE.*");
                if (block && t.equals("/")) {
                    // When procedures is false, the block text is discarded unrun.
                    if (procedures)
                        st.execute(sql.toString());
                    sql.setLength(0);
                } else if (!block && t.endsWith(";")) {
                    // Text from the last ';' onward is dropped, so "create table a (x int);" runs
                    // without the semicolon; earlier lines of the statement are already in sql.
                    sql.append(line, 0, line.lastIndexOf(';'));
                    st.execute(sql.toString());
                    sql.setLength(0);
                } else {
                    // Lines of a statement that is not finished are joined with newlines.
                    sql.append(line).append('\n');
                }
            }
        }
    }
}
