/*
 * Keeps reference values, each the identifier of a referenced node, as indexed rows per node and
 * property, and also answers the reverse question of which node properties point at a given node.
 * load, insert and the two delete methods follow the same per-index pattern as the other value
 * tables, while findReferences searches by VALUE and returns identifier pairs. Each method
 * prepares and closes its own statement, so calls share no state.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the reference values of node properties in REFERENCE_VALUE, one row per value index.
 */
public class ReferenceValueDao extends JdbcDao {

    /**
     * VINDEX ordering keeps array positions in stored index order.
     */
    private static final String SQL_SELECT =
        "select VALUE from REFERENCE_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

    /**
     * VALUE is the third placeholder and VINDEX the fourth, the reverse of the insert parameter
     * order.
     */
    private static final String SQL_INSERT =
        "insert into REFERENCE_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";

    private static final String SQL_DELETE_BY_ContentAndProperty =
        "delete from REFERENCE_VALUE where NODE_ID=? and PROPERTY_ID=?";

    private static final String SQL_DELETE_BY_Content =
        "delete from REFERENCE_VALUE where NODE_ID=?";

    /**
     * The reference values that hold the node identifier.
     */
    private static final String SQL_SELECT_REFERENCES =
        "select distinct NODE_ID, PROPERTY_ID from REFERENCE_VALUE where VALUE=?";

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
     * @param value the identifier of the referenced node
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
            // Binding the index last matches VINDEX being the fourth column.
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
            // Matches NODE_ID only, so the rows of every reference property of the node go, while
            // rows of other nodes that refer to this node stay.
            command = connection.prepareStatement(SQL_DELETE_BY_Content);
            command.setString(1, contentID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Finds the reference properties that refer to a node.
     *
     * @param pkid the identifier of the referenced node
     * @return pairs of the referring node identifier and the property identifier
     * @throws SQLException if SQL error happen
     */
    public String[][] findReferences(String pkid) throws SQLException {
        PreparedStatement command = null;
        ResultSet rs = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_REFERENCES);
            command.setString(1, pkid);
            // distinct in the query collapses repeated references: if node n holds the target in
            // property p at indexes 0 and 2, one pair {n, p} comes back.
            rs = command.executeQuery();
            List<String[]> result = new ArrayList<String[]>();
            while (rs.next()) {
                // Each pair is a two-element array, with the referring node at 0 and the property
                // at 1.
                result.add(new String[] {rs.getString("NODE_ID"), rs.getString("PROPERTY_ID")});
            }
            // No referring rows give an empty outer array.
            return result.toArray(new String[result.size()][]);
        } finally {
            close(command, rs);
        }
    }
}
