/*
 * Keeps the path values of a node property as rows keyed by node, property and value index. load
 * returns them ordered by VINDEX, insert adds one row for one index, and the two delete methods
 * remove the rows of one property or of the whole node. insert never removes existing rows, so
 * rewriting a property's values means deleting them first and then inserting each index. Every
 * method opens and closes its own statement.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores the path values of node properties in PATH_VALUE, one row per value index.
 */
public class PathValueDao extends JdbcDao {

    /**
     * Ordering by VINDEX makes array positions follow the stored index, e.g. rows stored with
     * VINDEX 1 and 0 come back with the VINDEX 0 row first.
     */
    private static final String SQL_SELECT =
        "select VALUE from PATH_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

    /**
     * Column order differs from the method parameters: VALUE is the third placeholder and VINDEX
     * the fourth.
     */
    private static final String SQL_INSERT =
        "insert into PATH_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";

    private static final String SQL_DELETE_BY_ContentAndProperty =
        "delete from PATH_VALUE where NODE_ID=? and PROPERTY_ID=?";

    /**
     * Matches on NODE_ID alone, so every property of the node loses its rows.
     */
    private static final String SQL_DELETE_BY_Content =
        "delete from PATH_VALUE where NODE_ID=?";

    /**
     * Loads the values of a property of a node, in index order.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @return the values, empty if there is none
     * @throws SQLException if SQL error happen
     */
    public String[] load(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT);
            command.setString(1, contentID);
            command.setString(2, property);
            return queryStringArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Inserts one value of a property of a node.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @param index the index of the value in the value array
     * @param value the path
     * @throws SQLException if SQL error happen
     */
    public void insert(String contentID, String property, int index, String value)
        throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, contentID);
            command.setString(2, property);
            command.setString(3, value);
            // The index is bound last to match the VINDEX position in the column list.
            command.setInt(4, index);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Deletes all values of a property of a node.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @throws SQLException if SQL error happen
     */
    public void delete(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
            command.setString(1, contentID);
            command.setString(2, property);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Deletes the values of every property of a node.
     *
     * @param contentID the identifier of the node
     * @throws SQLException if SQL error happen
     */
    public void delete(String contentID) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_Content);
            command.setString(1, contentID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }
}
