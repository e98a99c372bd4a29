/*
 * Gives the DAOs shared helpers over the connection that JdbcDaoFactory puts into the connection
 * field. The query readers run a prepared statement, read column 1 and close only the result set,
 * so the caller prepares and binds the statement, calls one reader and then calls close. The
 * paging helpers only rewrite SQL text and leave binding the bounds to the caller. The three
 * tree-walk entry points all run walk, which follows parent links level by level, and then
 * toInList, which turns the collected values into quoted literals for an IN clause. getNextID
 * keeps its last id in a static field, so all DAOs share one increasing sequence.
 */
package com.braravik.common.dao;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of the JDBC DAOs. The {@link JdbcDaoFactory} that creates a DAO gives it its
 * connection; the helpers here read column 1 of a query, wrap queries for paging and build the
 * id lists of tree walks.
 */
public abstract class JdbcDao implements Dao {
    private static final Log log = LogFactory.getLog(JdbcDao.class);

    /**
     * The last id handed out by getNextID, shared by every DAO in this class loader and guarded by
     * the class lock of that synchronized static method.
     */
    private static long lastID;

    /** The connection of the factory that created this DAO. */
    protected Connection connection;

    /**
     * Returns a new unique id: the current time in milliseconds, raised above the last id given
     * out, so ids strictly increase.
     */
    protected static synchronized long getNextID() {
        // Example: two calls in the same millisecond 5000 give 5000 and then 5001; if the clock
        // then reads 4990, the next id is still 5002.
        long id = System.currentTimeMillis();
        if (id <= lastID) {
            id = lastID + 1;
        }
        lastID = id;
        return id;
    }

    /** The date as a timestamp, or null for null. */
    public static Timestamp toTimestame(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** The date as a SQL date, or null for null. */
    protected java.sql.Date toSQLDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** Closes the statement, if any; a failure is only logged. */
    protected void close(Statement statement) {
        if (statement == null) {
            return;
        }
        // A failed close is logged, not thrown, so it cannot replace an exception that is already
        // leaving the caller's finally block.
        try {
            statement.close();
        } catch (SQLException ex) {
            log.warn("Closing a statement failed", ex);
        }
    }

    /** Closes the result set and the statement, either of which may be null. */
    protected void close(Statement statement, ResultSet rs) {
        // The result set is closed first and its failure is only logged, so the statement is still
        // closed when that step fails.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                log.warn("Closing a result set failed", ex);
            }
        }
        close(statement);
    }

    /** Column 1 of the first row, or null when there is no row. */
    protected String queryString(PreparedStatement command) throws SQLException {
        // The result set is closed in finally but the statement stays open, because the caller
        // owns it and must close it; rows after the first are ignored.
        ResultSet rs = command.executeQuery();
        try {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            rs.close();
        }
    }

    /** Column 1 of the first row; 0 when there is no row or the value is null. */
    protected int queryInt(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            rs.close();
        }
    }

    /** Column 1 of the first row; 0 when there is no row or the value is null. */
    protected long queryLong(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            return rs.next() ? rs.getLong(1) : 0;
        } finally {
            rs.close();
        }
    }

    /** The text of the CLOB in column 1 of the first row, or null. */
    protected String queryClob(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            if (!rs.next()) {
                return null;
            }
            Clob clob = rs.getClob(1);
            // CLOB positions start at 1, so position 1 and the full length give the whole text; a
            // SQL NULL CLOB gives null.
            return clob == null ? null : clob.getSubString(1, (int) clob.length());
        } finally {
            rs.close();
        }
    }

    /** Replaces the content of the CLOB with value. */
    protected void writeClob(Clob clob, String value) throws SQLException {
        // setString overwrites from the start but keeps any longer old text, so truncate cuts it
        // to the new length: old "abcdef" with "xy" becomes "xycdef", then "xy".
        clob.setString(1, value);
        clob.truncate(value.length());
    }

    /**
     * Column 1 of every row in row order; no rows give an empty array, and a SQL NULL stays null.
     */
    protected String[] queryStringArray(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            List<String> result = new ArrayList<String>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result.toArray(new String[result.size()]);
        } finally {
            rs.close();
        }
    }

    /**
     * Column 1 of every row, with getBoolean turning SQL NULL into false. The values are collected
     * boxed and then copied into a primitive array, whose size is known only after the last row.
     */
    protected boolean[] queryBooleanArray(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            List<Boolean> values = new ArrayList<Boolean>();
            while (rs.next()) {
                values.add(rs.getBoolean(1));
            }
            boolean[] result = new boolean[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.get(i);
            }
            return result;
        } finally {
            rs.close();
        }
    }

    /** Column 1 of every row as a date with its time of day; null stays null. */
    protected Date[] queryDateArray(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            List<Date> result = new ArrayList<Date>();
            while (rs.next()) {
                // getTimestamp keeps the time of day, which getDate would drop.
                Timestamp value = rs.getTimestamp(1);
                result.add(value == null ? null : new Date(value.getTime()));
            }
            return result.toArray(new Date[result.size()]);
        } finally {
            rs.close();
        }
    }

    /**
     * Column 1 of every row as longs, with SQL NULL read as 0; it is built the same way as
     * queryBooleanArray.
     */
    protected long[] queryLongArray(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            List<Long> values = new ArrayList<Long>();
            while (rs.next()) {
                values.add(rs.getLong(1));
            }
            long[] result = new long[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.get(i);
            }
            return result;
        } finally {
            rs.close();
        }
    }

    /**
     * Column 1 of every row as doubles, with SQL NULL read as 0.0; it is built the same way as
     * queryBooleanArray.
     */
    protected double[] queryDoubleArray(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            List<Double> values = new ArrayList<Double>();
            while (rs.next()) {
                values.add(rs.getDouble(1));
            }
            double[] result = new double[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.get(i);
            }
            return result;
        } finally {
            rs.close();
        }
    }

    /** Runs the query and returns its rows disconnected from the statement. */
    protected RowSet createCacheRowSet(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            // populate copies every row into memory, so the returned rowset stays readable after
            // the result set is closed; the statement is left for the caller to close.
            CachedRowSet rowset = RowSetProvider.newFactory().createCachedRowSet();
            rowset.populate(rs);
            return rowset;
        } finally {
            rs.close();
        }
    }

    /**
     * Oracle paging: adds two placeholders after those of sql, the upper bound (exclusive end
     * row, fromIndex + number) then the lower bound (fromIndex); rows count from 0.
     */
    protected String toRangeQuery(String sql) {
        // Example: fromIndex 20 and number 10 bind 30 and then 20, so the outer query keeps
        // ROWNUM_ 21 to 30, which are the rows 20 to 29 counted from 0. Because sql is nested, any
        // ORDER BY in it has run before the rows are numbered.
        return "select * from (select ROW_.*, ROWNUM ROWNUM_ from (" + sql
                + ") ROW_ where ROWNUM <= ?) where ROWNUM_ > ?";
    }

    /** MySQL paging: adds two placeholders after those of sql, the offset then the row count. */
    protected String toRangeQueryForMysql(String sql) {
        // Example: fromIndex 20 and number 10 bind 20 and then 10, which gives the rows 20 to 29
        // counted from 0.
        return sql + " limit ?,?";
    }

    /**
     * SQL Server paging: adds two placeholders after those of sql, the upper bound (fromIndex +
     * number) then the lower bound (fromIndex). sql becomes a derived table, so an ORDER BY in it
     * needs a TOP.
     */
    protected static String toRangeQueryForSqlserver(String sql) {
        // ORDER BY (SELECT 0) adds no order of its own, so rows are numbered in whatever order the
        // derived table yields them; bounds 30 and 20 keep numbers 21 to 30.
        return "select * from (select ROW_.*, ROW_NUMBER() OVER (ORDER BY (SELECT 0)) ROWNUM_ from ("
                + sql + ") ROW_) PAGE_ where ROWNUM_ <= ? and ROWNUM_ > ?";
    }

    /**
     * MySQL form of {@link #walk}: selectCol of the start rows and of all rows reached from
     * them, as a quoted list for an IN clause.
     *
     * @param startSql a query of the parentCol values of the start rows, used when startId is
     *        null
     */
    public String getClauseForRecursive(String table, String keyCol, String parentCol,
            String startId, String startSql, String selectCol) throws SQLException {
        // Here start is a query whose text goes into an IN clause, and toInList doubles
        // backslashes as well as quotes.
        List<String> ids = walk(table, keyCol, parentCol, startId, startSql, true, selectCol);
        return toInList(ids, true);
    }

    /**
     * SQL Server form of {@link #walk}, starting from the row with keyCol = startId, or else
     * the rows with parentCol = parentId.
     */
    protected String getClauseForRecursiveSqlserver(String table, String keyCol, String parentCol,
            String startId, String parentId, String selectCol) throws SQLException {
        // Here start is a single parent id bound as a parameter, and only quotes are doubled in
        // the list.
        List<String> ids = walk(table, keyCol, parentCol, startId, parentId, false, selectCol);
        return toInList(ids, false);
    }

    /**
     * SQL Server form of {@link #walk}, starting from the row with keyCol = startId, or else
     * the rows whose parentCol is among the values of startSql.
     */
    protected String getClauseForRecursiveSqlserverSQL(String table, String keyCol,
            String parentCol, String startId, String startSql, String selectCol)
            throws SQLException {
        // This is the same walk as getClauseForRecursive, but the list doubles only quotes.
        List<String> ids = walk(table, keyCol, parentCol, startId, startSql, true, selectCol);
        return toInList(ids, false);
    }

    /**
     * Walks a tree kept in table: the rows following a row r are those with parentCol =
     * r.keyCol. Starts from the rows with keyCol = startId, or, when startId is null, those with
     * parentCol = start (or parentCol in (start) when start is a query). Returns selectCol of
     * every row reached, start rows included, each once. For example ("node", "pkid",
     * "parent_id", id, ...) gives id and its descendants; ("node_definition", "super_id", "pkid",
     * null, id, ...) gives id and its super definitions.
     */
    private List<String> walk(String table, String keyCol, String parentCol, String startId,
            String start, boolean startIsSql, String selectCol) throws SQLException {
        // Column 1 is keyCol, the link to follow, and column 2 is selectCol, the value to collect;
        // follow reads them by these positions. Table and column names, and start when it is a
        // query, go into the text as given.
        String select = "select " + keyCol + ", " + selectCol + " from " + table + " where ";
        List<String> result = new ArrayList<String>();
        // seen holds the selectCol values already collected; a row whose value is already in it is
        // neither added again nor followed, which ends the walk on cycles and on shared branches.
        Set<String> seen = new HashSet<String>();
        PreparedStatement command = null;
        try {
            if (startId != null) {
                command = connection.prepareStatement(select + keyCol + " = ?");
                command.setString(1, startId);
            } else if (startIsSql) {
                command = connection.prepareStatement(select + parentCol + " in (" + start + ")");
            } else {
                command = connection.prepareStatement(select + parentCol + " = ?");
                command.setString(1, start);
            }
            // The start rows form the first level, and their keys are the parents searched for
            // next.
            List<String> keys = follow(command, result, seen);
            // The start statement is closed here because command is about to be reassigned; the
            // statement prepared next is reused for every key and is closed in finally.
            close(command);
            command = connection.prepareStatement(select + parentCol + " = ?");
            // The walk is breadth-first: each pass queries the children of every key in the
            // current level and collects the next level, and it ends when a level adds no new
            // rows. Trace with selectCol equal to keyCol, where A is over B and C and B is over D:
            // starting at A gives A, then B and C, then D, and it stops when D and C yield
            // nothing.
            while (!keys.isEmpty()) {
                List<String> next = new ArrayList<String>();
                for (String key : keys) {
                    command.setString(1, key);
                    next.addAll(follow(command, result, seen));
                }
                keys = next;
            }
            return result;
        } finally {
            close(command);
        }
    }

    /** Adds the unseen rows of the query to result and returns their keyCol values. */
    private List<String> follow(PreparedStatement command, List<String> result, Set<String> seen)
            throws SQLException {
        List<String> keys = new ArrayList<String>();
        ResultSet rs = command.executeQuery();
        try {
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                // HashSet.add returns false for a value already present, so a row met again on
                // another level or branch is skipped.
                if (seen.add(value)) {
                    result.add(value);
                    // A null key could match no row through "= ?", so it is not queued, and that
                    // branch ends there.
                    if (key != null) {
                        keys.add(key);
                    }
                }
            }
        } finally {
            rs.close();
        }
        return keys;
    }

    /** The ids as quoted SQL literals, comma separated; NULL, which matches nothing, for none. */
    private static String toInList(List<String> ids, boolean mysql) {
        // An empty walk gives NULL, so "x in (NULL)" stays valid SQL that matches no row; an empty
        // string would leave "in ()", which is a syntax error.
        if (ids.isEmpty()) {
            return "NULL";
        }
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            if (list.length() > 0) {
                list.append(',');
            }
            // Backslashes are doubled before quotes are handled, because this form reads a
            // backslash as an escape; one backslash becomes two.
            if (mysql) {
                id = id.replace("\\", "\\\\");
            }
            // Each single quote is doubled inside the literal: O'Neil becomes 'O''Neil'.
            list.append('\'').append(id.replace("'", "''")).append('\'');
        }
        return list.toString();
    }
}
