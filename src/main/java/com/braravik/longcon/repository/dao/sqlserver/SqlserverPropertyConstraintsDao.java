/*
 * Stores the constraint strings of a property definition on a node in PROPERTY_CONSTRAINTS, keyed
 * by property definition id and node id. The lookup, delete and insert methods each prepare one
 * fixed statement on the inherited connection and close it in a finally block.
 */
package com.braravik.longcon.repository.dao.sqlserver;

import com.braravik.longcon.repository.dao.PropertyConstraintsDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlserverPropertyConstraintsDao extends PropertyConstraintsDao {
    private static final String SQL_SELECT = "select t.CONSTRAINTS from PROPERTY_CONSTRAINTS t where t.PROPERTY_DEFINITION_ID=? and t.NODE_ID=?";

    private static final String SQL_DELETE_BY_ID = "delete from PROPERTY_CONSTRAINTS where PROPERTY_DEFINITION_ID=? and NODE_ID=?";
    /**
     * With no column list, values fill the table's columns in their declared order. Insert binds
     * property definition id, value and node id in that order.
     */
    private static final String SQL_INSERT = "insert into PROPERTY_CONSTRAINTS  VALUES (?, ?, ?)";

    /**
     * definitionID is matched against NODE_ID, and all CONSTRAINTS values for the pair are
     * returned through the inherited queryStringArray.
     */
    @Override
    public String[] findByPropDefAndNodeDefID(String propDefID, String definitionID)
            throws SQLException {
        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(SQL_SELECT);
            command.setString(1, propDefID);
            command.setString(2, definitionID);
            return queryStringArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Removes every constraint for the pair at once; there is no way to remove a single value.
     */
    @Override
    public void delete(String propDefID, String definitionID)
            throws SQLException {
        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(SQL_DELETE_BY_ID);
            command.setString(1, propDefID);
            command.setString(2, definitionID);

            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    @Override
    public void insert(String propDefID, String value, String definitionID)
            throws SQLException {
        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(SQL_INSERT);
            command.setString(1, propDefID);
            command.setString(2, value);
            command.setString(3, definitionID);

            command.executeUpdate();
        } finally {
            close(command);
        }
    }
}
