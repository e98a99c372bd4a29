package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.data.NodeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the node queries of the query builders and reads one page of nodes at a time. Paging
 * reads the rows before the page and skips them, so every dialect runs the query as it is.
 */
public class NodeSearchDao extends NodeDao {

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
            command.setMaxRows(fromIndex + number);
            rs = command.executeQuery();
            for (int i = 0; i < fromIndex && rs.next(); i++) {
                // skipped
            }
            List<NodeData> result = new ArrayList<NodeData>();
            while (result.size() < number && rs.next()) {
                NodeData data = new NodeData();
                populate(rs, data);
                result.add(data);
            }
            return result.toArray(new NodeData[result.size()]);
        } finally {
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
            return queryLong(command);
        } finally {
            close(command);
        }
    }

    private PreparedStatement createStatement(String sql, SQLParameter[] parameters)
        throws SQLException {
        PreparedStatement command = connection.prepareStatement(sql);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            command.setObject(i + 1, parameters[i].getValue());
        }
        return command;
    }
}
