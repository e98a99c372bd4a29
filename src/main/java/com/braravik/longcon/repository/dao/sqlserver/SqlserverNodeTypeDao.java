/*
 * Queries and deletes node_type rows whose definition lies in a node_definition set. The inherited
 * getClauseForRecursiveSqlserver builds that set from a starting definition id and the pkid and
 * super_id columns. Each method splices the generated clause into fixed SQL text and prepares it
 * on the inherited connection. For reads, rows are mapped through retrieve using the superclass
 * populate.
 */
package com.braravik.longcon.repository.dao.sqlserver;

import com.braravik.longcon.repository.dao.NodeTypeDao;
import com.braravik.longcon.repository.data.NodeTypeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlserverNodeTypeDao extends NodeTypeDao {
    private static final Log log = LogFactory.getLog(SqlserverNodeTypeDao.class);

    /**
     * Returns null, not an empty array, when definitionID is null or empty. Otherwise it returns
     * the node_type rows with the given pkid, which may be none. Only placeholder 1, the pkid, is
     * bound; the generated clause is used as text.
     */
    @Override
    public NodeTypeData[] findByDefinitionRecAndPKID(String definitionID, String pkid)
            throws SQLException {
        String SQL_select_BY_DefinitionRecAndPKID = "select distinct * from node_type where  pkid=? and definition in (select d.pkid from node_definition d where  d.pkid in ";

        if ((definitionID == null) || (definitionID.equals(""))) {
            return null;
        }
        // Appends " ( ", the clause and " ))". The first closing parenthesis ends the d.pkid in
        // list and the second ends the definition in subquery opened in the base text.
        SQL_select_BY_DefinitionRecAndPKID = new StringBuilder().append(SQL_select_BY_DefinitionRecAndPKID).append(" ( ")
                .append(getClauseForRecursiveSqlserver("node_definition", "pkid", "super_id", definitionID, null, "pkid")).append(" ))")
                .toString();

        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(SQL_select_BY_DefinitionRecAndPKID);
            command.setString(1, pkid);
            return retrieve(command, SQL_select_BY_DefinitionRecAndPKID);
        } finally {
            close(command);
        }
    }

    /**
     * A null or empty definitionID returns without touching the table. Otherwise every node_type
     * row in the definition set is deleted, with no parameters bound.
     */
    @Override
    public void deleteByDefinitionRec(String definitionID)
            throws SQLException {
        String SQL_delete_BY_DefinitionRec = "delete from node_type where definition in (select d.pkid from node_definition d where  d.pkid in  ";

        if ((definitionID == null) || (definitionID.equals(""))) {
            return;
        }
        SQL_delete_BY_DefinitionRec = new StringBuilder().append(SQL_delete_BY_DefinitionRec).append(" ( ")
                .append(getClauseForRecursiveSqlserver("node_definition", "pkid", "super_id", definitionID, null, "pkid")).append(" ))")
                .toString();

        PreparedStatement command = null;
        try {
            command = this.connection.prepareStatement(SQL_delete_BY_DefinitionRec);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * The trace time is taken only after all rows are read, so it covers fetching and mapping as
     * well as execution. The statement and result set are closed here.
     */
    private NodeTypeData[] retrieve(PreparedStatement command, String sql)
            throws SQLException {
        long begintime = 0L;

        if (log.isTraceEnabled()) {
            begintime = System.currentTimeMillis();
        }
        ResultSet rowset = command.executeQuery();

        List<NodeTypeData> result = new ArrayList<NodeTypeData>();

        while (rowset.next()) {
            NodeTypeData data = new NodeTypeData();

            super.populate(rowset, data);
            result.add(data);
        }
        rowset.close();
        command.close();

        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder().append("[").append(System.currentTimeMillis() - begintime).append("]: query ").append(sql).toString());
        }

        return result.toArray(new NodeTypeData[result.size()]);
    }
}
