/*
 * Stores per-node, per-principal quota rows (a unit and a quota amount) in the node_quota table,
 * using the connection inherited from JdbcDao. Each public method prepares one statement, binds
 * its arguments by position and closes the statement in a finally block. Single values are read
 * through the inherited queryInt and queryString helpers. Row lists go through retrieve, which
 * maps full rows to NodeQuotaData, or through retriev, which maps only principal id and type to
 * PrincipalTypeData. The search and count methods run caller-supplied SQL through createStatement.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.dao.NodeQuotaDao;
import com.braravik.longcon.repository.data.NodeQuotaData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleNodeQuotaDao extends JdbcDao implements NodeQuotaDao {
	private static final Log log = LogFactory.getLog(OracleNodeQuotaDao.class);
	/**
	 * The column order matches the setter indexes in insert: principal id, principal type, node
	 * id, unit, quota.
	 */
	private static final String SQL_INSERT = " Insert Into node_quota(principal_id,principal_type,node_id,unit,quota)  Values(?, ?, ?, ?, ?)";

	@Override
	public void insert(NodeQuotaData data) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_INSERT);
			command.setString(1, data.getPrincipalID());
			command.setInt(2, data.getPrincipalType());
			command.setString(3, data.getNodeID());
			command.setString(4, data.getUnit());
			command.setInt(5, data.getQuota());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes every row for the node/principal pair; a pair with no row changes nothing.
	 */
	private static final String SQL_DELETE = "Delete From node_quota t Where t.Node_Id =? And t.principal_id =?";

	@Override
	public void delete(String nodeID, String principalID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE);
			command.setString(1, nodeID);
			command.setString(2, principalID);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	private static final String SQL_FIND_QUOTA = "select t.quota from node_quota t Where t.Node_Id =? And t.principal_id =?";

	private static final String SQL_FIND_UNIT = "select t.unit from node_quota t Where t.Node_Id =? And t.principal_id =?";

	/**
	 * The node id is bound first and the principal id second, matching the placeholder order in
	 * SQL_FIND_QUOTA and SQL_FIND_UNIT.
	 */
	@Override
	public int findQuota(String nodeID, String principalID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_QUOTA);
			statement.setString(1, nodeID);
			statement.setString(2, principalID);
			return queryInt(statement);
		} finally {
			close(statement);
		}
	}

	@Override
	public String findUnit(String nodeID, String principalID)
			throws SQLException, JdbcException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_UNIT);
			statement.setString(1, nodeID);
			statement.setString(2, principalID);
			return queryString(statement);
		} finally {
			close(statement);
		}
	}

	/**
	 * distinct collapses repeated principal id/type pairs on the node, so each pair appears once
	 * in the result.
	 */
	private static final String SQL_FIND_BYNODE = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_quota    where  NODE_ID= ?";

	@Override
	public PrincipalTypeData[] findPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BYNODE);
			command.setString(1, nodeID);
			// The SQL text is passed along only so the trace log can print it.
			return retriev(command, SQL_FIND_BYNODE);
		} finally {
			close(command);
		}
	}

	/**
	 * Runs the query, logs the elapsed milliseconds at trace level and turns each row into a
	 * PrincipalTypeData through popu. No rows gives a zero-length array, not null. On success the
	 * result set and statement are closed here as well.
	 */
	private PrincipalTypeData[] retriev(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append("[")
					.append(System.currentTimeMillis() - start)
					.append("]: query ").append(sql).toString());
		}
		ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();
		while (rs.next()) {
			PrincipalTypeData data = new PrincipalTypeData();
			popu(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result
				.toArray(new PrincipalTypeData[result.size()]);
	}

	/**
	 * Columns are read by name, so any query passed to retriev must return PRINCIPAL_ID and
	 * PRINCIPAL_TYPE.
	 */
	protected void popu(ResultSet rowset, PrincipalTypeData data)
			throws SQLException {
		data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		data.setType(rowset.getInt("PRINCIPAL_TYPE"));
	}

	/**
	 * Unit and quota are overwritten together, so a caller changing only one must pass the current
	 * value of the other in data.
	 */
	private static final String SQL_UPDATE = "Update node_quota t Set t.unit = ?, t.Quota = ? Where t.principal_id =? And t.Node_Id =?";

	@Override
	public void updateUnitOrQuota(NodeQuotaData data) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_UPDATE);
			command.setString(1, data.getUnit());
			command.setInt(2, data.getQuota());
			command.setString(3, data.getPrincipalID());
			command.setString(4, data.getNodeID());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Same flow as retriev, but each row goes through populate into a full NodeQuotaData.
	 */
	private NodeQuotaData[] retrieve(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append("[")
					.append(System.currentTimeMillis() - start)
					.append("]: query ").append(sql).toString());
		}
		ArrayList<NodeQuotaData> result = new ArrayList<NodeQuotaData>();
		while (rs.next()) {
			NodeQuotaData data = new NodeQuotaData();
			populate(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result
				.toArray(new NodeQuotaData[result.size()]);
	}

	/**
	 * Reads all five columns by name, so the t.* queries and any query given to either search must
	 * return every one of them.
	 */
	protected void populate(ResultSet rowset, NodeQuotaData data)
			throws SQLException {
		data.setUnit(rowset.getString("UNIT"));
		data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
		data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
		data.setQuota(rowset.getInt("QUOTA"));
		data.setNodeID(rowset.getString("NODE_ID"));
	}

	private static final String SQL_FIND_BY_PRINCIPALID = "select t.* from node_quota t Where  t.principal_id =? and Node_Id = ?";

	@Override
	public NodeQuotaData findByPrincipal(String principalID, String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPALID);
			// The bind order here is principal id and then node id, the reverse of delete and
			// findQuota.
			command.setString(1, principalID);
			command.setString(2, nodeID);
			NodeQuotaData[] result = retrieve(command, SQL_FIND_BY_PRINCIPALID);
			// If several rows match, only the first one the database returns is used; no match
			// gives null.
			if ((result == null) || (result.length <= 0)) {
				return null;
			}
			return result[0];
		} finally {
			close(command);
		}
	}

	/**
	 * Selects the node's rows whose principal_id differs from the literal written in the query.
	 */
	private static final String SQL_Need_Limit = "select t.* from node_quota t Where  t.principal_id !='100' and Node_Id = ?";

	@Override
	public NodeQuotaData needQuotaLimit(String nodeID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_Need_Limit);
			command.setString(1, nodeID);
			NodeQuotaData[] result = retrieve(command, SQL_Need_Limit);
			// As in findByPrincipal, the first row is returned, or null when there is none.
			if ((result == null) || (result.length <= 0)) {
				return null;
			}
			return result[0];
		} finally {
			close(command);
		}
	}

	private static final String SQL_FIND_BY_CATEGORY = "select * from node_quota t where t.Node_Id =?";

	@Override
	public NodeQuotaData[] findByCategory(String categoryID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_CATEGORY);
			command.setString(1, categoryID);
			return retrieve(command, SQL_FIND_BY_CATEGORY);
		} finally {
			close(command);
		}
	}

	@Override
	public NodeQuotaData[] search(String query, SQLParameter[] parameters,
			int fromIndex, int number) throws SQLException {
		// The query is first rewritten by toRangeQuery, and the two paging values are then bound
		// after the caller's parameters.
		String sql = toRangeQuery(query);
		PreparedStatement statement = null;
		try {
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}
			// The upper bound is added first, then the start. With n caller parameters, fromIndex
			// 20 and number 10 bind 30 at position n+1 and 20 at position n+2.
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));

			statement = createStatement(sql, all
					.toArray(new SQLParameter[all.size()]));
			return retrieve(statement, sql);
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			close(statement);
		}
	}

	@Override
	public NodeQuotaData[] search(String query, SQLParameter[] parameters)
			throws SQLException {
		PreparedStatement statement = null;
		try {
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}

			// The caller's query runs as given, with no paging values bound.
			statement = createStatement(query, parameters);
			return retrieve(statement, query);
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			close(statement);
		}
	}

	@Override
	public long countResultNum(String query, SQLParameter[] parameters)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = createStatement(query, parameters);
			// The query must yield a single number, such as a count, which is read through
			// queryLong.
			return queryLong(command);
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			close(command);
		}
	}

	/**
	 * Binds each parameter's value by position with setObject, array slot i to placeholder i+1, so
	 * the array order must match the placeholder order. A null or empty array binds nothing, and
	 * prepare or bind failures surface as JdbcException.
	 */
	private PreparedStatement createStatement(String sql,
			SQLParameter[] parameters) {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(sql);
			if ((parameters != null) && (parameters.length > 0)) {
				for (int i = 0; i < parameters.length; i++) {
					command.setObject(i + 1, parameters[i].getValue());
				}
				return command;
			}
			return command;
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}
	}
}
