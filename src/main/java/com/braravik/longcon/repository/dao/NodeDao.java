/*
 * Reads and writes the node tree: NODE holds one row per node with its parent, order number and
 * name, and NODE_TYPE links a node to the definitions it has. Inserting draws an identifier that
 * doubles as the order number. Lookups by identifier, by root, or by parent and name map the first
 * matching row into a NodeData through populate. Deleting a node row, its type rows and its
 * property values takes separate calls on separate DAOs, so the caller must make each of them.
 * Free-form queries built elsewhere run through search and countResultNum, which bind their
 * parameters by position.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.data.NodeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is data access object to manipulate the nodes of LongCon repository in
 * tables NODE and NODE_TYPE.
 */
public class NodeDao extends JdbcDao {

    private static final String SQL_INSERT =
        "insert into NODE (PKID, PARENT_ID, ORDERNO, NAME) VALUES (?,?,?,?)";

    private static final String SQL_SELECT_BY_ID = "select * from NODE where PKID=?";

    private static final String SQL_SELECT_ROOT = "select * from NODE where PARENT_ID is null";

    private static final String SQL_SELECT_BY_PARENT_AND_NAME =
        "select * from NODE where PARENT_ID=? and NAME=?";

    private static final String SQL_SELECT_CHILDREN = "select PKID from NODE where PARENT_ID=?";

    private static final String SQL_DELETE = "delete from NODE where PKID=?";

    private static final String SQL_INSERT_TYPE =
        "insert into NODE_TYPE (PKID, DEFINITION) VALUES (?,?)";

    private static final String SQL_SELECT_TYPES = "select DEFINITION from NODE_TYPE where PKID=?";

    private static final String SQL_SELECT_BY_TYPE = "select PKID from NODE_TYPE where DEFINITION=?";

    private static final String SQL_DELETE_TYPES = "delete from NODE_TYPE where PKID=?";

    /**
     * Inserts a node. Its identifier and order number are drawn from getNextID and written back
     * into data, so later nodes come after earlier ones.
     *
     * @param data the node, with its parent and name set
     * @throws SQLException if SQL error happen
     */
    public void insert(NodeData data) throws SQLException {
        // With getNextID returning 42, the node gets PKID "42" and ORDERNO 42, and both are
        // written back into data before the insert so the caller can read them.
        long id = getNextID();
        data.setPKID(String.valueOf(id));
        data.setOrderNo(id);
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, data.getPKID());
            // A null parent is written as SQL NULL, which marks the node as the root that findRoot
            // looks for.
            if (data.getParentID() == null) {
                command.setNull(2, Types.VARCHAR);
            } else {
                command.setString(2, data.getParentID());
            }
            command.setLong(3, data.getOrderNo());
            command.setString(4, data.getName());
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Finds a node by its identifier.
     *
     * @param pkid the node identifier
     * @return the node, null if there is none
     * @throws SQLException if SQL error happen
     */
    public NodeData findByID(String pkid) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_BY_ID);
            command.setString(1, pkid);
            return retrieve(command);
        } finally {
            close(command);
        }
    }

    /**
     * Finds the root node, the one without a parent.
     *
     * @return the root node, null if there is none
     * @throws SQLException if SQL error happen
     */
    public NodeData findRoot() throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_ROOT);
            // No ordering is given, so if several rows lack a parent, which one comes back depends
            // on the database.
            return retrieve(command);
        } finally {
            close(command);
        }
    }

    /**
     * Finds a child node by its name.
     *
     * @param parentID the parent node identifier
     * @param name the name of the child
     * @return the child, null if there is none
     * @throws SQLException if SQL error happen
     */
    public NodeData findByParentAndName(String parentID, String name) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_BY_PARENT_AND_NAME);
            // A null parentID cannot find the root here, since PARENT_ID=NULL is never true in
            // SQL; findRoot does that lookup.
            command.setString(1, parentID);
            command.setString(2, name);
            return retrieve(command);
        } finally {
            close(command);
        }
    }

    /**
     * Finds the identifiers of the child nodes of a node.
     *
     * @param parentID the parent node identifier
     * @return the child identifiers
     * @throws SQLException if SQL error happen
     */
    public String[] findChildren(String parentID) throws SQLException {
        return queryStrings(SQL_SELECT_CHILDREN, parentID);
    }

    /**
     * Deletes a node row, nothing else.
     *
     * @param pkid the node identifier
     * @throws SQLException if SQL error happen
     */
    public void delete(String pkid) throws SQLException {
        // Only the NODE row goes. deleteTypes and the value DAOs' delete(contentID) remove the
        // type and value rows, and child rows are not touched.
        update(SQL_DELETE, pkid);
    }

    /**
     * Gives a node a definition.
     *
     * @param pkid the node identifier
     * @param definition the node definition identifier
     * @throws SQLException if SQL error happen
     */
    public void insertType(String pkid, String definition) throws SQLException {
        // Each call adds one NODE_TYPE row, and findTypes returns all of them as an array.
        update(SQL_INSERT_TYPE, pkid, definition);
    }

    /**
     * Finds the definitions of a node.
     *
     * @param pkid the node identifier
     * @return the node definition identifiers
     * @throws SQLException if SQL error happen
     */
    public String[] findTypes(String pkid) throws SQLException {
        return queryStrings(SQL_SELECT_TYPES, pkid);
    }

    /**
     * Finds the nodes of a definition.
     *
     * @param definition the node definition identifier
     * @return the node identifiers
     * @throws SQLException if SQL error happen
     */
    public String[] findByType(String definition) throws SQLException {
        // Only nodes with a NODE_TYPE row for exactly this definition are found; derived
        // definitions are not followed.
        return queryStrings(SQL_SELECT_BY_TYPE, definition);
    }

    /**
     * Deletes the definitions of a node.
     *
     * @param pkid the node identifier
     * @throws SQLException if SQL error happen
     */
    public void deleteTypes(String pkid) throws SQLException {
        update(SQL_DELETE_TYPES, pkid);
    }

    /**
     * Reads the nodes of a query from row fromIndex (counted from 0) on.
     *
     * @param query a select of node rows; columns are read by name and others are ignored
     * @param parameters the values of the placeholders of the query
     * @param fromIndex the first row to read
     * @param number the most rows to read
     * @return the nodes
     * @throws SQLException if SQL error happen
     */
    public NodeData[] search(String query, SQLParameter[] parameters, int fromIndex, int number)
        throws SQLException {
        PreparedStatement command = null;
        ResultSet rs = null;
        try {
            command = createStatement(query, parameters);
            rs = command.executeQuery();
            // Rows before fromIndex are stepped over with next() and dropped, so fromIndex 20 and
            // number 10 return rows 20 to 29 when they exist.
            for (int i = 0; i < fromIndex && rs.next(); i++) {
                // skipped
            }
            List<NodeData> result = new ArrayList<NodeData>();
            // The size test comes first, so once number rows are held no further row is fetched; a
            // number of 0 or less yields an empty array without reading.
            while (result.size() < number && rs.next()) {
                NodeData data = new NodeData();
                populate(rs, data);
                result.add(data);
            }
            return result.toArray(new NodeData[result.size()]);
        } finally {
            // Both the result set and the statement are closed whether reading ends normally or
            // throws.
            close(command, rs);
        }
    }

    /**
     * Runs a count query.
     *
     * @param count a select of one number
     * @param parameters the values of the placeholders of the query
     * @return the number
     * @throws SQLException if SQL error happen
     */
    public long countResultNum(String count, SQLParameter[] parameters) throws SQLException {
        PreparedStatement command = null;
        try {
            command = createStatement(count, parameters);
            // The query must return a single number, read as a long; its parameters are bound as
            // in search.
            return queryLong(command);
        } finally {
            close(command);
        }
    }

    /**
     * Prepares the SQL and binds each parameter's value by position, parameters[0] to placeholder
     * 1; a null array binds nothing. The statement is returned open, so the caller closes it.
     */
    private PreparedStatement createStatement(String sql, SQLParameter[] parameters)
        throws SQLException {
        PreparedStatement command = connection.prepareStatement(sql);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            command.setObject(i + 1, parameters[i].getValue());
        }
        return command;
    }

    /**
     * Runs a query with one string placeholder and closes the statement whether or not it throws;
     * queryStringArray reads the rows.
     */
    private String[] queryStrings(String sql, String parameter) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(sql);
            command.setString(1, parameter);
            return queryStringArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Binds every argument as a string in order, parameters[0] to placeholder 1, so the count must
     * equal the placeholders in sql; the statement is closed even on failure.
     */
    private void update(String sql, String... parameters) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(sql);
            for (int i = 0; i < parameters.length; i++) {
                command.setString(i + 1, parameters[i]);
            }
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Reads only the first row and returns null when there is none; the result set is closed here,
     * while the caller closes the statement.
     */
    private NodeData retrieve(PreparedStatement command) throws SQLException {
        ResultSet rs = command.executeQuery();
        try {
            if (!rs.next()) {
                return null;
            }
            NodeData data = new NodeData();
            populate(rs, data);
            return data;
        } finally {
            rs.close();
        }
    }

    /**
     * Fills a node from the current row of a result set, reading the node columns by name.
     *
     * @param rs the result set
     * @param data the node
     * @throws SQLException if SQL error happen
     */
    protected void populate(ResultSet rs, NodeData data) throws SQLException {
        data.setPKID(rs.getString("PKID"));
        data.setParentID(rs.getString("PARENT_ID"));
        data.setName(rs.getString("NAME"));
        // getLong returns 0 for a SQL NULL order number, per JDBC.
        data.setOrderNo(rs.getLong("ORDERNO"));
    }
}
