/*
 * Stores long property values in LONG_VALUE, one row per value, keyed by NODE_ID, PROPERTY_ID and
 * VINDEX, and can also total one property across the children of a node. Each method prepares its
 * statement on the inherited connection, binds its arguments in placeholder order and runs it. The
 * statement is closed in a finally block, so a statement that fails is still released.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.LongValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MysqlLongValueDao extends LongValueDao {

    /**
     * Array order is VINDEX order.
     */
    private static final String SQL_SELECT = "select VALUE from LONG_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";
    /**
     * The placeholder order is node id, property id, value, index, so insert binds the value third
     * and the index fourth to match.
     */
    private static final String SQL_INSERT = "insert into LONG_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";
    private static final String SQL_DELETE_BY_ContentAndProperty = "delete from LONG_VALUE where NODE_ID=? and PROPERTY_ID=?";
    private static final String SQL_DELETE_BY_Content = "delete from LONG_VALUE where NODE_ID=?";

    
    /**
     * Sums VALUE of one property over every node whose parent_id is the given parent. The subquery
     * picks the pkid of each child, so children that lack the property add nothing to the total.
     */
    private static final String SQL_SUM = "Select Sum(Value)  From Long_Value t " +  
            "  Where t.property_id =?"  + 
            " And  t.Node_Id In (Select pkid From node n Where n.parent_id =?)";
    
    public MysqlLongValueDao() {
        super();
    }
    
    /**
     * Reads the values of one property into an array through the inherited queryLongArray.
     */
    @Override
    public long[] load(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT); 
            command.setString(1, contentID);
            command.setString(2, property);
            return queryLongArray(command);
        } finally {
            close(command);
        }
    }
    
    /**
     * Adds one row per call, so storing a multi-valued property takes one call per index.
     */
    @Override
    public void insert(String contentID, String property, int index, long value) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, contentID);
            command.setString(2, property);
            command.setLong(3, value);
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

    
    /**
     * Binds property first and parent second, matching the placeholders in SQL_SUM, and returns
     * the total through the inherited queryInt as an int. For example, children holding 5 and 7
     * for the property give 12.
     */
    @Override
    public int getSum(String property,String parent) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SUM); 
            command.setString(1, property);
            command.setString(2,parent);
            return queryInt(command);
        } finally {
            close(command);
        }
    }

}
