/*
 * Works on the NODE_TYPE rows whose DEFINITION lies in the subtree of a node definition, walking
 * NODE_DEFINITION downward from a root through SUPER_ID with a recursive WITH clause. The same
 * clause is put in front of a select and embedded inside a delete, so both statements cover the
 * root and all its descendants at once. A null or empty definition identifier stops both public
 * methods before any SQL runs.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.data.NodeTypeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and deletes the NODE_TYPE rows of a node definition and of every definition derived
 * from it (through NODE_DEFINITION.SUPER_ID).
 */
public class NodeTypeDao extends JdbcDao {

    /**
     * The definition and its descendants, as a recursive WITH clause.
     */
    private static final String SQL_DEFINITION_TREE =
        "with d (PKID) as (select PKID from NODE_DEFINITION where PKID=? "
        + "union all select c.PKID from NODE_DEFINITION c, d where c.SUPER_ID=d.PKID) ";

    /**
     * Placeholders run in text order: the first, inside the WITH clause, takes the root definition
     * and the second takes the node. For example, with definition B derived from A and node n
     * typed B, binding A and n returns the row (n, B); distinct collapses identical rows.
     */
    private static final String SQL_SELECT_BY_DefinitionRecAndPKID = SQL_DEFINITION_TREE
        + "select distinct t.PKID, t.DEFINITION from NODE_TYPE t "
        + "where t.PKID=? and t.DEFINITION in (select PKID from d)";

    /**
     * The WITH clause sits inside the IN subquery, so its placeholder is the only one in the
     * statement.
     */
    private static final String SQL_DELETE_BY_DefinitionRec =
        "delete from NODE_TYPE where DEFINITION in (" + SQL_DEFINITION_TREE + "select PKID from d)";

    /**
     * Finds the types of a node that are the definition or derived from it.
     *
     * @param definitionID the identifier of the node definition
     * @param pkid the identifier of the node
     * @return the node types, null if no definition is given
     * @throws SQLException if SQL error happen
     */
    public NodeTypeData[] findByDefinitionRecAndPKID(String definitionID, String pkid)
        throws SQLException {
        // Returns null here, while a given definition with no matching types yields an empty
        // array.
        if ((definitionID == null) || (definitionID.equals(""))) {
            return null;
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_BY_DefinitionRecAndPKID);
            command.setString(1, definitionID);
            command.setString(2, pkid);
            return retrieve(command);
        } finally {
            close(command);
        }
    }

    /**
     * Deletes the node types of the definition and of the definitions derived from it.
     *
     * @param definitionID the identifier of the node definition
     * @throws SQLException if SQL error happen
     */
    public void deleteByDefinitionRec(String definitionID) throws SQLException {
        // Nothing is deleted for a null or empty identifier.
        if ((definitionID == null) || (definitionID.equals(""))) {
            return;
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_DefinitionRec);
            command.setString(1, definitionID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Runs the already bound statement and maps every row through populate; it closes the
     * statement and the result set itself.
     */
    private NodeTypeData[] retrieve(PreparedStatement command) throws SQLException {
        ResultSet rs = null;
        try {
            rs = command.executeQuery();
            List<NodeTypeData> result = new ArrayList<NodeTypeData>();
            while (rs.next()) {
                NodeTypeData data = new NodeTypeData();
                populate(rs, data);
                result.add(data);
            }
            return result.toArray(new NodeTypeData[result.size()]);
        } finally {
            close(command, rs);
        }
    }

    /**
     * Fills a node type from the current row.
     */
    protected void populate(ResultSet rs, NodeTypeData data) throws SQLException {
        data.setPKID(rs.getString("PKID"));
        data.setDefinition(rs.getString("DEFINITION"));
    }
}
