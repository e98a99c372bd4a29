/*
 * Keeps syn_content_id rows that link a node ID to a definition ID and a type. Each method
 * prepares one SQL string held in an instance field, binds its arguments, executes it and closes
 * the statement in a finally block. find reads the whole table into a map from node ID to type
 * through retrieve, while findDefinition reads one node's definition ID directly.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.SynContentIDDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlSynContentIDDao extends JdbcDao implements SynContentIDDao {

	private static final Log log = LogFactory.getLog(MysqlSynContentIDDao.class);

	private String DELETE_ID = "delete from syn_content_id t where t.nodeid=?";

	/**
	 * Deletes every row for the given node ID.
	 */
	public void delete(String ID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(DELETE_ID);
			statement.setString(1, ID);
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	private String FIND_IDS = "select * from syn_content_id";

	/**
	 * Loads the whole table with no filter, so the map grows with the table.
	 */
	public Map<String, String> find() throws SQLException {

		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(FIND_IDS);
			return retrieve(statement, FIND_IDS);
		} finally {
			close(statement);
		}
	}

	private String FIND_definitionID = "select t.definitionID from syn_content_id t where t.nodeid=?";

	/**
	 * Reads the definition ID of one node; the loop keeps overwriting result, so with several rows
	 * for the node only the last row read is returned.
	 */
	public String findDefinition(String contentID) throws SQLException {

		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(FIND_definitionID);
			statement.setString(1, contentID);
			ResultSet rs = statement.executeQuery();

			// Start value is an empty string, returned unchanged when no row matches, so callers
			// get "" rather than null for an unknown node.
			String result = new String();
			while (rs.next()) {
				result = rs.getString("definitionID");
			}

			rs.close();
			statement.close();
			return result;
		} finally {
			close(statement);
		}

	}

	private String INSERT_ID = "insert into syn_content_id  (nodeid,definitionID,type) values (?,?,?)";

	/**
	 * Arguments bind in nodeid, definitionID, type order, matching the column list.
	 */
	public void insert(String ID, String definitionID, String type) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(INSERT_ID);
			statement.setString(1, ID);
			statement.setString(2, definitionID);
			statement.setString(3, type);
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	/**
	 * Builds a map from nodeid to type; a node ID found in several rows keeps only the type of the
	 * last row read, and row order is not kept.
	 */
	private Map<String, String> retrieve(PreparedStatement statement, String sql) throws SQLException {

		long start = 0;
		if (log.isTraceEnabled())
			start = System.currentTimeMillis();

		ResultSet rs = statement.executeQuery();

		if (log.isTraceEnabled())
			log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);

		Map<String, String> result = new HashMap<String, String>();

		while (rs.next()) {
			String contentID = rs.getString("nodeid");
			String type = rs.getString("type");
			result.put(contentID, type);
		}

		rs.close();
		statement.close();

		return result;
	}
}
