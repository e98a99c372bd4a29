/*
 * Reads and rewrites the constraint strings of one property definition within one node definition;
 * a row belongs to the pair of property definition and node definition identifiers. The find
 * method returns all constraint strings of the pair, delete removes them all, and insert adds one,
 * so replacing a set means a delete followed by one insert per constraint. Each method prepares
 * and closes its own statement.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps the constraints of a property definition of a node definition in PROPERTY_CONSTRAINTS
 * (its NODE_ID column holds the node definition identifier).
 */
public class PropertyConstraintsDao extends JdbcDao {

    /**
     * The query has no order by, so the order of the returned constraints is left to the database.
     */
    private static final String SQL_SELECT =
        "select CONSTRAINTS from PROPERTY_CONSTRAINTS where PROPERTY_DEFINITION_ID=? and NODE_ID=?";

    private static final String SQL_DELETE_BY_ID =
        "delete from PROPERTY_CONSTRAINTS where PROPERTY_DEFINITION_ID=? and NODE_ID=?";

    /**
     * CONSTRAINTS sits between the two identifiers, which is why insert binds value second and
     * definitionID third.
     */
    private static final String SQL_INSERT =
        "insert into PROPERTY_CONSTRAINTS (PROPERTY_DEFINITION_ID, CONSTRAINTS, NODE_ID) VALUES (?,?,?)";

    /**
     * Finds the constraints of a property definition.
     *
     * @param propDefID the identifier of the property definition
     * @param definitionID the identifier of the node definition
     * @return the constraints
     * @throws SQLException if SQL error happen
     */
    public String[] findByPropDefAndNodeDefID(String propDefID, String definitionID)
        throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT);
            command.setString(1, propDefID);
            // The node definition identifier is bound into NODE_ID.
            command.setString(2, definitionID);
            return queryStringArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Deletes the constraints of a property definition.
     *
     * @param propDefID the identifier of the property definition
     * @param definitionID the identifier of the node definition
     * @throws SQLException if SQL error happen
     */
    public void delete(String propDefID, String definitionID) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_ID);
            command.setString(1, propDefID);
            command.setString(2, definitionID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Adds a constraint to a property definition.
     *
     * @param propDefID the identifier of the property definition
     * @param value the constraint
     * @param definitionID the identifier of the node definition
     * @throws SQLException if SQL error happen
     */
    public void insert(String propDefID, String value, String definitionID) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, propDefID);
            command.setString(2, value);
            command.setString(3, definitionID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }
}
