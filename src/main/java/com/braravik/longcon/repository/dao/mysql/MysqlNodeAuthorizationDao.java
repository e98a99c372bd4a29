/*
 * Stores and queries node authorization rows (principal id, principal type, node, action, quota)
 * with JDBC on the inherited connection. Each public method prepares one statement, binds its
 * placeholders by position and closes the statement in a finally block. Query methods pass the
 * statement to retrieve or retriev, which run it, optionally trace the elapsed time and map each
 * row into a data object. Principal lookups use a recursive common table expression, so rows
 * granted to a definition the principal inherits from also match. search appends fromIndex and
 * number as the last two parameters of the query returned by toRangeQueryForMysql, and update does
 * nothing.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the JDBC implementation of NodeAuthorizationDao for
 * MySQL
 */
public class MysqlNodeAuthorizationDao extends JdbcDao implements
		NodeAuthorizationDao {
	/**
	 * Used only to trace how long each query took in retrieve and retriev.
	 */
	private static final Log log = LogFactory
			.getLog(MysqlNodeAuthorizationDao.class);

	/**
	 * Placeholder order is principal id, principal type, node, action, quota, matching the
	 * bindings in create.
	 */
	private static final String SQL_CREATE = "insert into NODE_AUTHORIZATION(PRINCIPAL_ID, PRINCIPAL_TYPE, NODE_ID, ACTION, QUOTA) values(?,?,?,?,?)";
	/**
	 * The placeholders run node, action, principal, which differs from the insert order.
	 */
	private static final String SQL_DELETE = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and PRINCIPAL_ID=?";
	private static final String SQL_DELETE_BY_NODE = "delete from NODE_AUTHORIZATION where NODE_ID=?";
	private static final String SQL_DELETE_BY_NODEACTION = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? ";

	/**
	 * The definitions a principal id inherits from: the definition with that pkid and the
	 * definition of the node_type with that pkid, and their ancestors via super_id. Both
	 * placeholders take the principal id.
	 */
	private static final String SQL_PRINCIPAL_DEFINITIONS = "with recursive sup(pkid, super_id) as (select d.pkid, d.super_id from node_definition d where d.pkid=? or d.pkid in (select t.definition from node_type t where t.pkid=?) union select d.pkid, d.super_id from node_definition d, sup s where d.pkid=s.super_id) ";

	/**
	 * A row matches if its principal is the given id itself or one of SQL_PRINCIPAL_DEFINITIONS.
	 */
	private static final String SQL_FIND_BY_PRINCIPALAndAuthorization = SQL_PRINCIPAL_DEFINITIONS
			+ "select * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and (PRINCIPAL_ID=? or PRINCIPAL_ID in (select s.pkid from sup s))";

	/**
	 * The first two placeholders feed the recursive part and the third matches rows granted to the
	 * principal directly, so all three take the same id.
	 */
	private static final String SQL_FIND_BY_PRINCIPAL = SQL_PRINCIPAL_DEFINITIONS
			+ "select * from NODE_AUTHORIZATION where PRINCIPAL_ID=? or PRINCIPAL_ID in (select s.pkid from sup s)";

	private static final String SQL_FIND_BY_PERMISSION = "select * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=?";
	private static final String SQL_FIND_BY_NODEID = "select * from node_authorization t Where t.Node_Id =? ";

	/**
	 * The new principal id comes first, then the node, then the old principal id.
	 */
	private static final String SQL_UPDATE_PRINCIPAL = " update node_authorization  set PRINCIPAL_ID =?  where NODE_ID=? and PRINCIPAL_ID =? ";
	private static final String SQL_CLEAR = "delete from node_authorization   where  NODE_ID=? and PRINCIPAL_ID =?";
	private static final String SQL_SELECT_ACTION = "select  ACTION from node_authorization   where  NODE_ID=? and PRINCIPAL_ID =?";

	/**
	 * distinct returns each principal and type pair once, however many actions it holds on the
	 * node.
	 */
	private static final String SQL_FIND_BYNODE = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization    where  NODE_ID= ?";
	
	/**
	 * Same as SQL_FIND_BYNODE but keeps only rows whose action is exactly 'read'.
	 */
	private static final String SQL_FINDRead=" select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization    where  NODE_ID= ? and action='read' ";

	@Override
	public void create(NodeAuthorizationData data) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1, data.getPrincipalID());
			command.setInt(2, data.getPrincipalType());
			command.setString(3, data.getNodeID());
			command.setString(4, data.getAction());
			command.setInt(5, data.getQuota());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * No column of an existing row is changed here; updataPrincipal is the only method in this
	 * class that rewrites rows in place.
	 */
	@Override
	public void update(NodeAuthorizationData data) {
		// DO nothing now

	}

	/**
	 * here will issue a deletion
	 */
	@Override
	public void delete(NodeAuthorizationData data) throws SQLException {
		PreparedStatement command = null;
		try {
			// Principal type and quota are not part of the match, so every row with this node,
			// action and principal is removed, whatever its type.
			command = connection.prepareStatement(SQL_DELETE);
			command.setString(1, data.getNodeID());
			command.setString(2, data.getAction());
			command.setString(3, data.getPrincipalID());
			command.executeUpdate();

		} finally {
			close(command);
		}

	}

	@Override
	public void deleteByNode(String nodeID) throws SQLException {
		PreparedStatement command = null;
		try {
			// Removes every authorization on the node, whatever the principal or action.
			command = connection.prepareStatement(SQL_DELETE_BY_NODE);
			command.setString(1, nodeID);
			command.executeUpdate();

		} finally {
			close(command);
		}

	}

	@Override
	public void deleteByNodeAndAction(String nodeID, String action)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE_BY_NODEACTION);
			command.setString(1, nodeID);
			command.setString(2, action);
			command.executeUpdate();
		} finally {
			close(command);
		}

	}

	/**
	 * Returns the first matching row, direct or inherited, or null when none match.
	 */
	@Override
	public NodeAuthorizationData findAuthorizationByPrincipal(String nodeID,
			String action, String principalId) throws SQLException {
		PreparedStatement command = null;
		try {
			// Placeholders 1 and 2 take the principal id for the definition lookup, 3 and 4 the
			// node and action, and 5 the principal id again for a direct grant.
			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
			command.setString(1, principalId);
			command.setString(2, principalId);
			command.setString(3, nodeID);
			command.setString(4, action);
			command.setString(5, principalId);
			NodeAuthorizationData[] result = this.retrieve(command,
					SQL_FIND_BY_PRINCIPALAndAuthorization);
			// The query has no ORDER BY, so when several rows match, which one comes first is up
			// to the database.
			if (result.length <= 0) {
				return null;
			}
			return result[0];
		} finally {
			close(command);
		}
	}

	@Override
	public NodeAuthorizationData[] findByPrincipal(String principalID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
			command.setString(1, principalID);
			command.setString(2, principalID);
			command.setString(3, principalID);
			return this.retrieve(command,
					SQL_FIND_BY_PRINCIPAL);
		} finally {
			close(command);
		}
	}

	@Override
	public NodeAuthorizationData[] findPrincipalByAuthorization(String nodeID,
			String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PERMISSION);
			command.setString(1, nodeID);
			command.setString(2, action);
			return this.retrieve(command,
					SQL_FIND_BY_PERMISSION);
		} finally {
			close(command);
		}
	}

	/**
	 * Shared by every query that returns full rows. It closes the result set and the statement
	 * itself, and closing an already closed JDBC statement has no effect, so the caller's close in
	 * finally is harmless. If executeQuery or populate throws, the caller's close of the statement
	 * also closes its result set.
	 */
	private NodeAuthorizationData[] retrieve(PreparedStatement statement,
			String sql) throws SQLException {
		long start = 0;
		// start is only set when tracing is on. For example, a 12 ms query logs "[12]: query"
		// followed by the SQL text.
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append(
					"[" + (System.currentTimeMillis() - start)).append(
					"]: query ").append(sql).toString());
		}
		ArrayList<NodeAuthorizationData> result = new ArrayList<NodeAuthorizationData>();
		NodeAuthorizationData data;
		while (rs.next()) {
			data = new NodeAuthorizationData();
			populate(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result.toArray(new NodeAuthorizationData[result.size()]);
	}

	/**
	 * Reads the columns by name, so every query handed to retrieve must return all five; the
	 * select * queries do.
	 */
	protected void populate(ResultSet rowset, NodeAuthorizationData data)
			throws SQLException {
		data.setAction(rowset.getString("ACTION"));
		data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
		data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
		data.setQuota(rowset.getInt("QUOTA"));
		data.setNodeID(rowset.getString("NODE_ID"));
	}

	@Override
	public NodeAuthorizationData[] findByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_NODEID);
			command.setString(1, nodeID);
			return this.retrieve(command,
					SQL_FIND_BY_NODEID);
		} finally {
			this.close(command);
		}
	}

	/**
	 * Every row of the node held by the old principal gets the new id, whatever its action; the
	 * principal type column is left as it was.
	 */
	@Override
	public void updataPrincipal(String nodeID, String oldprincipalID,
			String newprincipalID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_UPDATE_PRINCIPAL);
			command.setString(1, newprincipalID);
			command.setString(2, nodeID);
			command.setString(3, oldprincipalID);
			command.executeUpdate();
		} finally {
			this.close(command);
		}

	}

	@Override
	public void clearActions(String nodeID, String principalID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_CLEAR);
			command.setString(1, nodeID);
			command.setString(2, principalID);
			command.executeUpdate();
		} finally {
			this.close(command);
		}

	}

	/**
	 * Only rows granted directly to this principal are read, without definition inheritance. The
	 * result is an empty array when none match and may repeat an action if the table holds
	 * duplicate rows.
	 */
	@Override
	public String[] findActions(String nodeID, String principalID)
			throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			statement = this.connection.prepareStatement(SQL_SELECT_ACTION);
			statement.setString(1, nodeID);
			statement.setString(2, principalID);
			rs = statement.executeQuery();
			Vector<String> v = new Vector<String>();
			while (rs.next()) {
				v.add(rs.getString(1));
			}
			return v.toArray(new String[v.size()]);
		} finally {
			this.close(statement, rs);
		}
	}

	@Override
	public PrincipalTypeData[] findPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;

		try {

			command = this.connection.prepareStatement(SQL_FIND_BYNODE);
			command.setString(1, nodeID);
			// The distinct queries return only principal id and type, so they go through retriev
			// and popu instead of retrieve and populate.
			return this.retriev(command,
					SQL_FIND_BYNODE);
		} finally {
			this.close(command);
		}
	}

	/**
	 * Mirrors retrieve, including the trace and closing, but builds PrincipalTypeData objects.
	 */
	private PrincipalTypeData[] retriev(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append(
					"[" + (System.currentTimeMillis() - start)).append(
					"]: query ").append(sql).toString());
		}
		ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();
		PrincipalTypeData data;
		while (rs.next()) {
			data = new PrincipalTypeData();
			popu(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result.toArray(new PrincipalTypeData[result.size()]);
	}

	/**
	 * Reads only the two columns that SQL_FIND_BYNODE and SQL_FINDRead select.
	 */
	protected void popu(ResultSet rowset, PrincipalTypeData data)
			throws SQLException {
		data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		data.setType(rowset.getInt("PRINCIPAL_TYPE"));

	}

	@Override
	public NodeAuthorizationData[] search(String query,
			SQLParameter[] parameters, int fromIndex, int number)
			throws SQLException {
		// The caller's parameters bind first and the range values last. The query from
		// toRangeQueryForMysql must therefore end with two placeholders, taking fromIndex and then
		// number.
		String sql = toRangeQueryForMysql(query);
		PreparedStatement statement = null;
		try {
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			// A null parameter array counts as none. For example, parameters [nodeId] with
			// fromIndex 20 and number 10 bind nodeId, 20 and 10 at positions 1, 2 and 3.
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
			all.add(new SQLParameter(Types.INTEGER, new Integer(number)));
			statement = createStatement(sql, all
					.toArray(new SQLParameter[all.size()]));
			return this.retrieve(statement, sql);

		} finally {
			this.close(statement);
		}

	}

	/**
	 * Parameters are bound in array order with setObject, which takes the SQL type from the Java
	 * value. The Types tag on each SQLParameter is not passed to the driver.
	 */
	private PreparedStatement createStatement(String sql,
			SQLParameter[] parameters) {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(sql);
			if (parameters != null && parameters.length > 0) {
				for (int i = 0; i < parameters.length; i++) {
					command.setObject(i + 1, parameters[i].getValue());
				}
			}
			return command;
		} catch (SQLException ex) {
			// The method declares no throws clause, so JdbcException must be unchecked.
			// Preparation and binding failures reach callers as that exception, not as
			// SQLException.
			throw new JdbcException(ex);
		}
	}

	/**
	 * The caller's query and parameters are used exactly as given, with no range parameters
	 * appended, and the value comes from the inherited queryLong.
	 */
	@Override
	public long countResultNum(String query, SQLParameter[] parameters)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = createStatement(query, parameters);
			return this.queryLong(command);
		} finally {
			this.close(command);
		}
	}

	/**
	 * Returns each distinct principal and type that holds a 'read' row on the node, without
	 * inheritance.
	 */
	@Override
	public PrincipalTypeData[] findReadPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;

		try {

			command = this.connection.prepareStatement(SQL_FINDRead);
			command.setString(1, nodeID);
			return this.retriev(command,
					SQL_FINDRead);
		} finally {
			this.close(command);
		}
	
	}

}
