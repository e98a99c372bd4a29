/*
 * Reads node definitions and the property definitions they declare through the connection
 * inherited from JdbcDao. findByID gives one definition with the identifier of its super
 * definition, findBySuperID lists the direct children of a definition, and findProperties builds
 * PropertyDefinitionData objects row by row through populate. Each method prepares its own
 * statement and closes it in a finally block, so the methods keep no state between calls and may
 * be called in any order.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.data.NodeDefinitionData;
import com.braravik.longcon.repository.data.PropertyDefinitionData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is data access object to read the node definitions of LongCon repository from
 * tables NODE_DEFINITION and PROPERTY_DEFINITION.
 */
public class NodeDefinitionDao extends JdbcDao {

    /**
     * Of the selected columns, findByID reads only PKID and SUPER_ID.
     */
    private static final String SQL_SELECT_BY_ID = "select * from NODE_DEFINITION where PKID=?";

    /**
     * Ordering by PKID gives findBySuperID a stable order of child identifiers; only direct
     * children match, not deeper descendants.
     */
    private static final String SQL_SELECT_BY_SUPER =
        "select PKID from NODE_DEFINITION where SUPER_ID=? order by PKID";

    /**
     * ORDERNO fixes the order of the returned array, which is the declared order of the
     * properties.
     */
    private static final String SQL_SELECT_PROPERTIES =
        "select * from PROPERTY_DEFINITION where DEFINITION_ID=? order by ORDERNO";

    /**
     * Finds a node definition by its identifier.
     *
     * @param pkid the definition identifier
     * @return the definition, null if there is none
     * @throws SQLException if SQL error happen
     */
    public NodeDefinitionData findByID(String pkid) throws SQLException {
        PreparedStatement command = null;
        ResultSet rs = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_BY_ID);
            command.setString(1, pkid);
            rs = command.executeQuery();
            // No matching row yields null rather than an empty object; if several rows matched,
            // only the first would be read.
            if (!rs.next()) {
                return null;
            }
            NodeDefinitionData data = new NodeDefinitionData();
            data.setPKID(rs.getString("PKID"));
            data.setSuperID(rs.getString("SUPER_ID"));
            return data;
        } finally {
            close(command, rs);
        }
    }

    /**
     * Finds the definitions whose super definition is the given one.
     *
     * @param superID the super definition identifier
     * @return the definition identifiers
     * @throws SQLException if SQL error happen
     */
    public String[] findBySuperID(String superID) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_BY_SUPER);
            command.setString(1, superID);
            return queryStringArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Finds the property definitions a node definition declares, in their order.
     *
     * @param definitionID the node definition identifier
     * @return the property definitions
     * @throws SQLException if SQL error happen
     */
    public PropertyDefinitionData[] findProperties(String definitionID) throws SQLException {
        PreparedStatement command = null;
        ResultSet rs = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_PROPERTIES);
            command.setString(1, definitionID);
            rs = command.executeQuery();
            List<PropertyDefinitionData> result = new ArrayList<PropertyDefinitionData>();
            while (rs.next()) {
                PropertyDefinitionData data = new PropertyDefinitionData();
                populate(rs, data);
                result.add(data);
            }
            // A definition without properties gives an empty array, never null.
            return result.toArray(new PropertyDefinitionData[result.size()]);
        } finally {
            close(command, rs);
        }
    }

    /**
     * Copies four columns of the current row; TYPE is read with getInt, so a SQL NULL there
     * becomes 0.
     */
    private void populate(ResultSet rs, PropertyDefinitionData data) throws SQLException {
        data.setPKID(rs.getString("PKID"));
        data.setType(rs.getInt("TYPE"));
        data.setReferenceType(rs.getString("REFERENCE_TYPE"));
        data.setDefaultValue(rs.getString("DEFAULT_VALUE"));
    }
}
