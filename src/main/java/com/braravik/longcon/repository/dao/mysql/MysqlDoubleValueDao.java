/*
 * Stores double property values in DOUBLE_VALUE, one row per value, keyed by NODE_ID, PROPERTY_ID
 * and VINDEX. Each method prepares its statement on the inherited connection, binds the ids in
 * placeholder order and runs it. The statement is closed in a finally block, so a statement that
 * fails is still released.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.DoubleValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MysqlDoubleValueDao extends DoubleValueDao {

    /**
     * Array order is VINDEX order.
     */
    private static final String SQL_SELECT = "select VALUE from DOUBLE_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";
    /**
     * The placeholder order is node id, property id, value, index, so insert binds the value third
     * and the index fourth to match.
     */
    private static final String SQL_INSERT = "insert into DOUBLE_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";
    private static final String SQL_DELETE_BY_ContentAndProperty = "delete from DOUBLE_VALUE where NODE_ID=? and PROPERTY_ID=?";
    private static final String SQL_DELETE_BY_Content = "delete from DOUBLE_VALUE where NODE_ID=?";

    public MysqlDoubleValueDao() {
        super();
    }
    
    /**
     * Reads the values of one property into an array through the inherited queryDoubleArray.
     */
    @Override
    public double[] load(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT); 
            command.setString(1, contentID);
            command.setString(2, property);
            return queryDoubleArray(command);
        } finally {
            close(command);
        }
    }
    
    /**
     * Adds one row per call, so storing a multi-valued property takes one call per index.
     */
    @Override
    public void insert(String contentID, String property, int index, double value) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, contentID);
            command.setString(2, property);
            command.setDouble(3, value);
            command.setInt(4, index);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }
    
    /**
     * Deletes every index of one property of the node.
     */
    @Override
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
     * Deletes the values of all properties of the node.
     */
    @Override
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
