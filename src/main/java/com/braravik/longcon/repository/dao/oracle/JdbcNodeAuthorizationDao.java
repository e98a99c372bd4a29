/*
 * Reads and writes NODE_AUTHORIZATION rows, each tying a principal and its type to a node, an
 * action and a quota, over the inherited JDBC connection. Each public method prepares one
 * statement, binds positional parameters, runs it and closes it in a finally block. Queries that
 * return whole rows go through retrieve, which maps each row with populate. Queries that return
 * principal and type pairs go through retriev and popu. The principal lookups use Oracle
 * hierarchical queries so that grants held by ancestor definitions also match, and search pages a
 * caller-supplied query by appending row bounds.
 */
package com.braravik.longcon.repository.dao.oracle;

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

public class JdbcNodeAuthorizationDao extends JdbcDao implements NodeAuthorizationDao {
	
	private static final Log log = LogFactory.getLog(JdbcNodeAuthorizationDao.class);

	private static final String SQL_CREATE = "insert into NODE_AUTHORIZATION(PRINCIPAL_ID, PRINCIPAL_TYPE, NODE_ID, ACTION, QUOTA) values(?,?,?,?,?)";
	
	private static final String SQL_DELETE = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and PRINCIPAL_ID=?";
	
	private static final String SQL_DELETE_BY_NODE = "delete from NODE_AUTHORIZATION where NODE_ID=?";
	
	private static final String SQL_DELETE_BY_NODEACTION = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? ";
	
	/**
	 * Matches a grant when PRINCIPAL_ID equals the argument, or is any node_definition reached by
	 * walking super_id upward from the definition of the node_type whose pkid is the argument, or
	 * from the node_definition whose pkid is the argument.
	 */
	private static final String SQL_FIND_BY_PRINCIPALAndAuthorization = "select * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and (PRINCIPAL_ID = ? or PRINCIPAL_ID  in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?)   connect by prior d.super_id=  d.pkid)   or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id=  d.pkid)) ";
	
	/**
	 * Uses the same principal match as the query above but without the node and action filter, so
	 * it spans every node.
	 */
	private static final String SQL_FIND_BY_PRINCIPAL = "select * from NODE_AUTHORIZATION where (PRINCIPAL_ID = ? or PRINCIPAL_ID  in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?)   connect by prior d.super_id=  d.pkid)   or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id=  d.pkid)) ";
	
	private static final String SQL_FIND_BY_PERMISSION = "select * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=?";
	
	private static final String SQL_FIND_BY_NODEID =  "select * from node_authorization t Where t.Node_Id =? ";
	
	private static final String SQL_UPDATE_PRINCIPAL = " update node_authorization  set PRINCIPAL_ID =?  where NODE_ID=? and PRINCIPAL_ID =? ";
	
	private static final String SQL_CLEAR = "delete from node_authorization   where  NODE_ID=? and PRINCIPAL_ID =?";
	
	private static final String SQL_SELECT_ACTION = "select  ACTION from node_authorization   where  NODE_ID=? and PRINCIPAL_ID =?";
	
	/**
	 * distinct collapses a principal holding several actions on the node into a single principal
	 * and type pair.
	 */
	private static final String SQL_FIND_BYNODE = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization    where  NODE_ID= ?";
	
	/**
	 * Unlike SQL_FIND_BYNODE, this keeps only pairs from grants whose action is the literal read.
	 */
	private static final String SQL_FINDRead = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization    where  NODE_ID= ? and action='read' ";

	/**
	 * Inserts one grant row per call; each action a principal holds on a node is a separate row.
	 */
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
	
	@Override
	public void update(NodeAuthorizationData data){
		
	}

	/**
	 * Removes the grant matching the data's node, action and principal; principal type and quota
	 * play no part in the match.
	 */
	@Override
	public void delete(NodeAuthorizationData data) throws SQLException {
		PreparedStatement command = null;
		try {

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

			command = connection.prepareStatement(SQL_DELETE_BY_NODE);

			command.setString(1, nodeID);

			command.executeUpdate();

		} finally {
			close(command);
		}
	}

	@Override
	public void deleteByNodeAndAction(String nodeID, String action) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_DELETE_BY_NODEACTION);

			command.setString(1, nodeID);
			command.setString(2,action);

			command.executeUpdate();

		} finally {
			close(command);
		}
	}

	@Override
	public NodeAuthorizationData findAuthorizationByPrincipal(String nodeID,String action,
			String principalId) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
			command.setString(1, nodeID);
			command.setString(2, action);
			// The same id fills all three principal placeholders, so one caller value is tested
			// directly and against both definition chains.
			command.setString(3, principalId);
			command.setString(4, principalId);
			command.setString(5, principalId);
			// No order by is given, so when several rows match, the database decides which row
			// comes first and is returned.
			NodeAuthorizationData[] result = retrieve(command, SQL_FIND_BY_PRINCIPALAndAuthorization);
			
			if (result == null || result.length <= 0)
				return null;
			else 
			    return result[0];

		} finally {
			close(command);
		}

	}

	@Override
	public NodeAuthorizationData[] findByPrincipal(String principalID) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
			command.setString(1, principalID);
			command.setString(2, principalID);
			command.setString(3, principalID);
			return retrieve(command, SQL_FIND_BY_PRINCIPAL);

		} finally {
			close(command);
		}

	}
	
	/**
	 * Lists every grant of the action on the node, one entry per row, with no inheritance lookup.
	 */
	@Override
	public NodeAuthorizationData[] findPrincipalByAuthorization(String nodeID,
			String action) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_FIND_BY_PERMISSION);

			command.setString(1, nodeID);
			command.setString(2, action);

			return retrieve(command, SQL_FIND_BY_PERMISSION);

		} finally {
			close(command);
		}

	}
	
	/**
	 * Runs the statement and maps every row through populate into a new NodeAuthorizationData;
	 * with no rows it returns an empty array, not null. With trace logging on, the logged
	 * milliseconds cover only executeQuery and not the row mapping; for example, a start of 1000
	 * and an end of 1012 logs "[12]: query " followed by the SQL.
	 */
	private NodeAuthorizationData[] retrieve(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}

		ResultSet rs = statement.executeQuery();

		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append("[").append((System.currentTimeMillis() - start)).append(
					"]: query ").append(sql).toString());
		}

		ArrayList<NodeAuthorizationData> result = new ArrayList<NodeAuthorizationData>();

		while (rs.next()) {

			NodeAuthorizationData data = new NodeAuthorizationData();

			populate(rs, data);

			result.add(data);
		}

		rs.close();
		statement.close();
		return result.toArray(new NodeAuthorizationData[result.size()]);
	}

	/**
	 * Columns are read by name, so any query passed to retrieve, including one given to search,
	 * must return ACTION, PRINCIPAL_ID, PRINCIPAL_TYPE, QUOTA and NODE_ID.
	 */
	protected void populate(ResultSet rowset, NodeAuthorizationData data) throws SQLException {
		data.setAction(rowset.getString("ACTION"));
		data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
		data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
		data.setQuota(rowset.getInt("QUOTA"));
		data.setNodeID(rowset.getString("NODE_ID"));
	}

	@Override
	public NodeAuthorizationData[] findByNode(String nodeID) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_FIND_BY_NODEID);

			command.setString(1, nodeID);

			return retrieve(command, SQL_FIND_BY_NODEID);

		} finally {
			close(command);
		}

	}

	/**
	 * Moves every grant on the node from the old principal to the new one, whatever the action;
	 * the new id is bound first because it fills the set clause.
	 */
	@Override
	public void updataPrincipal(String nodeID, String oldprincipalID,
			String newprincipalID) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_UPDATE_PRINCIPAL);

			command.setString(1, newprincipalID);
			command.setString(2, nodeID);
			command.setString(3, oldprincipalID);

			command.executeUpdate();

		} finally {
			close(command);
		}
	}

	/**
	 * Deletes all of a principal's grants on the node, across every action.
	 */
	@Override
	public void clearActions(String nodeID, String principalID)
			throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_CLEAR);

			command.setString(1, nodeID);
			command.setString(2, principalID);

			command.executeUpdate();

		} finally {
			close(command);
		}
		
	}

	/**
	 * Collects the ACTION column of each matching row in query order; an empty array means the
	 * principal holds nothing on the node. The statement and the result set are closed together in
	 * the finally block.
	 */
	@Override
	public String[] findActions(String nodeID, String principalID)
			throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {

			statement = connection.prepareStatement(SQL_SELECT_ACTION);

			statement.setString(1, nodeID);
			statement.setString(2, principalID);
			rs = statement.executeQuery();
			Vector<String> v = new Vector<String>();
			while (rs.next()) {
				v.add(rs.getString(1));
			}
			return v.toArray(new String[v.size()]);
		} finally {

			close(statement, rs);
		}
	}

	/**
	 * Returns each distinct principal, with its type, that holds any grant on the node.
	 */
	@Override
	public PrincipalTypeData[] findPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_FIND_BYNODE);

			command.setString(1, nodeID);

			return retriev(command, SQL_FIND_BYNODE);

		} finally {
			close(command);
		}
	}
	

	/**
	 * Works like retrieve but maps rows with popu into principal and type pairs, so the query must
	 * return PRINCIPAL_ID and PRINCIPAL_TYPE.
	 */
	private PrincipalTypeData[] retriev(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}

		ResultSet rs = statement.executeQuery();

		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append("[").append((System.currentTimeMillis() - start)).append(
					"]: query ").append(sql).toString());
		}

		ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();

		while (rs.next()) {

			PrincipalTypeData data = new PrincipalTypeData();

			popu(rs, data);

			result.add(data);
		}

		rs.close();
		statement.close();
		return result.toArray(new PrincipalTypeData[result.size()]);
	}

	protected void popu(ResultSet rowset, PrincipalTypeData data) throws SQLException {
		data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		data.setType(rowset.getInt("PRINCIPAL_TYPE"));
		
	}
	
	@Override
	public NodeAuthorizationData[] search(String query, SQLParameter[] parameters, int fromIndex,
			int number) throws SQLException {
		// Rewrites the caller's query through the inherited toRangeQuery. The caller's parameters
		// are bound first and the two bounds last, so the bound placeholders must follow all of
		// the query's own placeholders.
		String sql = toRangeQuery(query);

		PreparedStatement statement = null;
		try {

			List<SQLParameter> all = new ArrayList<SQLParameter>();

			// A null parameter array is treated as empty, which leaves only the two bounds.
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}

			// upper and lower row bounds of the range query
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
			// For fromIndex 20 and number 10, the bounds are 30 then 20; with two caller
			// parameters, they take positions 3 and 4.
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));

			statement = createStatement(sql, all.toArray(new SQLParameter[all.size()]));

			return retrieve(statement, sql);

		} finally {
			close(statement);
		}
	}
	
	/**
	 * Binds each parameter by position with setObject, using only its value and not its declared
	 * SQL type. Any SQLException from preparing or binding is rethrown as JdbcException, which
	 * this method does not declare, so callers receive it as unchecked.
	 */
	private PreparedStatement createStatement(String sql, SQLParameter[] parameters) {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(sql);

			if (parameters != null && parameters.length > 0) {

				for (int i = 0; i < parameters.length; ++i) {

					command.setObject(i + 1, parameters[i].getValue());

				}
			}

			return command;
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}
	}

	/**
	 * Unlike search, this runs the caller's query as given with no bounds added, and the inherited
	 * queryLong reads its result.
	 */
	@Override
	public long countResultNum(String query, SQLParameter[] parameters)
			throws SQLException {
		PreparedStatement command = null;
		try {

			command = createStatement(query, parameters);

			return queryLong(command);

		} finally {
			close(command);
		}
		
	}

	@Override
	public PrincipalTypeData[] findReadPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			
			command = connection.prepareStatement(SQL_FINDRead);

			command.setString(1, nodeID);

			return retriev(command, SQL_FINDRead);

		} finally {
			close(command);
		}
	}

	
}
