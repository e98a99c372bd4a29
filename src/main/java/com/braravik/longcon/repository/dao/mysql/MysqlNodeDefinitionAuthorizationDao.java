/*
 * Reads and writes rows of node_definition_authorization, each linking a principal ID and integer
 * principal type to a definition ID and an action string, through prepared statements on the
 * inherited connection. Each public method prepares one fixed SQL string, binds its arguments by
 * position, and closes the statement in a finally block. Queries go through retrieve, which maps
 * each row into a NodeDefinitionAuthorizationData via populate, or through retriev, which maps
 * principal ID and type into PrincipalTypeData via popu. search and countResultNum instead run
 * caller-supplied SQL bound through createStatement.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.dao.NodeDefinitionAuthorizationDao;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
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

public class MysqlNodeDefinitionAuthorizationDao extends JdbcDao implements NodeDefinitionAuthorizationDao {
	private static final Log log=LogFactory.getLog(MysqlNodeDefinitionAuthorizationDao.class);
	/**
	 * The column order here fixes the bind positions used by create: principal ID, principal type,
	 * definition ID, action.
	 */
	private static final String SQL_CREATE ="insert into node_definition_authorization(PRINCIPAL_ID, PRINCIPAL_TYPE, DEFINITION_ID, ACTION) values(?,?,?,?)";
	/**
	 * Matches one grant by definition, action and principal, and delete binds in that order rather
	 * than the insert order.
	 */
	private static final String SQL_DELETE="delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? and PRINCIPAL_ID=?";
	private static final String SQL_DELETE_BY_NODE="delete from node_definition_authorization where DEFINITION_ID=?";
	private static final String SQL_DELETE_BY_NODEACTION="delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? ";
	/**
	 * Matches grants for one action on the given definition, or on any definition reached by
	 * walking super_id upward from it. The principal may be the given ID itself, a definition
	 * reached upward from the definition of the node_type whose pkid is that ID, or a definition
	 * reached upward from the ID read as a definition pkid. The same principal ID therefore fills
	 * three placeholders.
	 */
	private static final String SQL_FIND_BY_PRINCIPALAndAuthorization = "select * from node_definition_authorization " +
			"where (DEFINITION_ID=? or DEFINITION_ID in (select d.pkid from node_definition d start with d.pkid=? " +
			"  connect by prior d.super_id= " +
			" d.pkid)) and ACTION=? and (PRINCIPAL_ID= ? or PRINCIPAL_ID " +
			" in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?) " +
			"  connect by prior d.super_id= " +
			" d.pkid)  "+
			" or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id= " +
			" d.pkid)) ";
			
	
	/**
	 * Uses the same three-way principal matching as above but without the definition and action
	 * filter, so one principal ID is bound to all three placeholders.
	 */
	private static final String SQL_FIND_BY_PRINCIPAL = "select * from node_definition_authorization " +
			"where (PRINCIPAL_ID= ? or PRINCIPAL_ID " +
			" in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?) " +
			"  connect by prior d.super_id= " +
			" d.pkid)  "+
			" or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id= " +
			" d.pkid)) ";
	//上面的sql查询兼容3种principal类型：person，group，nodetype
	
	private static final String SQL_FIND_BY_PERMISSION="select * from node_definition_authorization where DEFINITION_ID=? and ACTION=?";
	private static final String SQL_FIND_BY_principalIdAndAction = "select * from node_definition_authorization t where t.principal_id =? and t.ACTION=?";
	private static final String SQL_FIND_BY_NODEID="select * from node_definition_authorization t Where t.DEFINITION_ID =? ";
	/**
	 * Every action row of the old principal on that definition moves to the new ID in one
	 * statement.
	 */
	private static final String SQL_UPDATE_PRINCIPAL=" update node_definition_authorization "+
	                                                   " set PRINCIPAL_ID =? "+
	                                                   " where DEFINITION_ID=? and PRINCIPAL_ID =? ";
	/**
	 * Drops all actions of one principal on one definition, unlike SQL_DELETE, which also matches
	 * the action.
	 */
	private static final String SQL_CLEAR = "delete from node_definition_authorization  "+
	                                         " where  DEFINITION_ID=? and PRINCIPAL_ID =?";
	
	private static final String SQL_SELECT_ACTION="select  ACTION from node_definition_authorization  "+
													" where  DEFINITION_ID=? and PRINCIPAL_ID =?";
	/**
	 * distinct collapses a principal that holds several actions on the node into one (ID, type)
	 * pair.
	 */
	private static final String SQL_FIND_BYNODE =" select "+
	                                              " distinct PRINCIPAL_ID,PRINCIPAL_type from node_definition_authorization "+ 
	                                              "   where  DEFINITION_ID= ?";
	/**
	 * Same as SQL_FIND_BYNODE, but limited to rows whose action is the literal 'read'.
	 */
	private static final String SQL_FINDRead =" select "+
                                              " distinct PRINCIPAL_ID,PRINCIPAL_type from node_definition_authorization "+ 
                                              "   where  DEFINITION_ID= ? and action='read' ";
	@Override
	public void create(
			NodeDefinitionAuthorizationData data) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1,data.getPrincipalID());
            command.setInt(2,data.getPrincipalType());
			command.setString(3,data.getDefinitionID());
			command.setString(4,data.getAction());
			command.executeUpdate();
		}
		finally{
			close(command);
		}

	}

	@Override
	public void update(
			NodeDefinitionAuthorizationData data) {

		
	}

	@Override
	public void delete(
			NodeDefinitionAuthorizationData data) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE);
			command.setString(1, data.getDefinitionID());
			command.setString(2, data.getAction());
			command.setString(3,data.getPrincipalID());
			command.executeUpdate();
		}
		finally{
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
		}
		finally{
			close(command);
		}
	}

	@Override
	public void deleteByNodeAndAction(String nodeID, String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE_BY_NODEACTION);
			command.setString(1, nodeID);
			command.setString(2, action);
			command.executeUpdate();
		}
		finally{
			close(command);
		}
	}

	/**
	 * Positions 1 and 2 both take nodeID: the first is the direct match and the second starts the
	 * ancestor walk. Position 3 takes the action and positions 4 to 6 take the principal ID. The
	 * query has no ORDER BY, so when several rows match, which one is returned depends on the
	 * database.
	 */
	@Override
	public NodeDefinitionAuthorizationData findAuthorizationByPrincipal(String nodeID, String action,
			String principalId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
			command.setString(1,nodeID);
			command.setString(2,nodeID);
			command.setString(3,action);
			command.setString(4,principalId);
			command.setString(5,principalId);
			command.setString(6,principalId);
			NodeDefinitionAuthorizationData[] result=retrieve(command,SQL_FIND_BY_PRINCIPALAndAuthorization);
			// retrieve gives an empty array rather than null when nothing matches, so it is the
			// length test that yields the null return.
			if(result==null||result.length<=0){
				return null;
			}
			return result[0];
		}
		finally {
			close(command);
		}
	}

	/**
	 * Lists every grant reachable for the principal under any of the three principal readings,
	 * across all definitions and actions, or an empty array when nothing matches.
	 */
	@Override
	public NodeDefinitionAuthorizationData[] findByPrincipal(
			String principalID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
			command.setString(1,principalID);
			command.setString(2,principalID);
			command.setString(3,principalID);
			return retrieve(command,SQL_FIND_BY_PRINCIPAL);
		}
		finally {
			close(command);
		}

	}

	/**
	 * Only grants held directly on the node for the action, without the ancestor walk used by
	 * findAuthorizationByPrincipal.
	 */
	@Override
	public NodeDefinitionAuthorizationData[] findPrincipalByAuthorization(String nodeID, String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PERMISSION);
			command.setString(1,nodeID);
			command.setString(2, action);
			return retrieve(command,SQL_FIND_BY_PERMISSION);
		}
		finally {
			close(command);
		}
	}

	/**
	 * Exact match on principal ID and action, with no expansion through node types or definitions.
	 */
	@Override
	public NodeDefinitionAuthorizationData[] findByPrincipalAndAction(String principalId, String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_principalIdAndAction);
			command.setString(1,principalId);
			command.setString(2, action);
			return retrieve(command,SQL_FIND_BY_principalIdAndAction);
		}
		finally {
			close(command);
		}

	}
	/**
	 * Runs the query and maps every row through populate into a new data object, in row order. The
	 * sql argument only labels the trace log line with elapsed milliseconds. Both the result set
	 * and the statement are closed here, before the caller's own finally close.
	 */
	private NodeDefinitionAuthorizationData[] retrieve(PreparedStatement statement, String sql)throws SQLException{
		// start stays 0 when trace is off, and the elapsed time is computed only under the same
		// check.
		long start = 0;
		if(log.isTraceEnabled()){
			start = System.currentTimeMillis();
		}
			ResultSet rs = statement.executeQuery();
			if(log.isTraceEnabled()){
				log.trace("["+(System.currentTimeMillis()-start)+"]: query "+sql);
			}
			ArrayList<NodeDefinitionAuthorizationData> result = new ArrayList<NodeDefinitionAuthorizationData>();
			while(rs.next()){
				NodeDefinitionAuthorizationData data  = new NodeDefinitionAuthorizationData();
				populate(rs, data);
				result.add(data);
			}
			rs.close();
			statement.close();
			return result.toArray(new NodeDefinitionAuthorizationData[result.size()]);
	}
	/**
	 * Columns are read by name, so the select * queries map regardless of column order. A NULL
	 * PRINCIPAL_TYPE becomes 0 through getInt. The method is protected, so a subclass can override
	 * the mapping.
	 */
	protected void populate(
			ResultSet rowset,
			NodeDefinitionAuthorizationData data) throws SQLException {
		data.setAction(rowset.getString("ACTION"));
		data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
		data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
		data.setDefinitionID(rowset.getString("DEFINITION_ID"));

	}

	/**
	 * Returns every grant on the node, for all actions and principals.
	 */
	@Override
	public NodeDefinitionAuthorizationData[] findByNode(String nodeID)
			throws SQLException {
		PreparedStatement command=null;
		try{
			command = connection.prepareStatement(SQL_FIND_BY_NODEID);
			command.setString(1, nodeID);
			return retrieve(command, SQL_FIND_BY_NODEID);
		}
		finally{
			close(command);
		}
	}
	/**
	 * Bind order follows SQL_UPDATE_PRINCIPAL: the new ID first, then the node, then the old ID.
	 */
	@Override
	public void updataPrincipal(String nodeID, String oldprincipalID,
			String newprincipalID) throws SQLException {
		PreparedStatement command = null;
		try{
			command = connection.prepareStatement(SQL_UPDATE_PRINCIPAL);
			command.setString(1,newprincipalID);
			command.setString(2,nodeID);
			command.setString(3, oldprincipalID);
			command.executeUpdate();
		}
		finally{
			close(command);
		}
		
	}
	/**
	 * Removes every action the principal holds on the node in one statement.
	 */
	@Override
	public void clearActions(String nodeID, String principalID)
			throws SQLException {
		PreparedStatement command = null;
		  try{
			  command=connection.prepareStatement(SQL_CLEAR);
			  command.setString(1,nodeID);
			  command.setString(2, principalID);
			  command.executeUpdate();
		  }
		  finally{
			  close(command);
		  }
		
	}
	/**
	 * Returns the ACTION value of every matching row, read by position 1 since only that column is
	 * selected, or an empty array when the principal holds nothing on the node. The result set and
	 * statement are closed together in the finally block.
	 */
	@Override
	public String[] findActions(String nodeID, String principalID)
			throws SQLException {
		
		PreparedStatement statement = null;
		ResultSet rs=null;
		try {
			statement = this.connection
					.prepareStatement(SQL_SELECT_ACTION);
			statement.setString(1, nodeID);
			statement.setString(2, principalID);
			rs = statement.executeQuery();
			Vector<String>v=new Vector<String>();
			while(rs.next()){
				v.add(rs.getString(1));
			}
			return v.toArray(new String[v.size()]);
		}
		finally{
			close(statement,rs);
		}

	}
	/**
	 * Lists each distinct principal and type holding any action on the node. The second argument
	 * to retriev only labels the trace log line.
	 */
	@Override
	public PrincipalTypeData[] findPrincsByNode(String nodeID)
			throws SQLException {
	PreparedStatement command = null;
	  try{
		  command=connection.prepareStatement(SQL_FIND_BYNODE);
		  command.setString(1,nodeID);
		  return retriev(command,SQL_FIND_BY_NODEID);
	  }
	  finally{
		  close(command);
	  }
	}
	/**
	 * Follows the same flow as retrieve but maps only PRINCIPAL_ID and PRINCIPAL_TYPE through
	 * popu, which fits the two-column distinct queries.
	 */
	private PrincipalTypeData[] retriev(PreparedStatement statement, String sql)throws SQLException{
		long start = 0;
		if(log.isTraceEnabled()){
			start = System.currentTimeMillis();
		}
			ResultSet rs = statement.executeQuery();
			if(log.isTraceEnabled()){
				log.trace("["+(System.currentTimeMillis()-start)+"]: query "+sql);
			}
			ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();
			while(rs.next()){
				PrincipalTypeData data  = new PrincipalTypeData();
				popu(rs, data);
				result.add(data);
			}
			rs.close();
			statement.close();
			return result.toArray(new PrincipalTypeData[result.size()]);
	}
	protected void popu(
			ResultSet rowset,
			PrincipalTypeData data) throws SQLException {
		data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		data.setType(rowset.getInt("PRINCIPAL_TYPE"));
	}
	/**
	 * Wraps the caller's query with the base class's toRangeQueryForMysql and appends fromIndex,
	 * then number, as integer parameters after any caller parameters. For example, two caller
	 * parameters with fromIndex 20 and number 10 bind the caller values to positions 1 and 2, then
	 * 20 to 3 and 10 to 4. A null parameters array leaves just the two range values.
	 */
	@Override
	public NodeDefinitionAuthorizationData[] search(String query,
			SQLParameter[] parameters,
			int fromIndex,
			int number) throws SQLException {
		String sql = toRangeQueryForMysql(query);
		PreparedStatement statement=null;
		try{
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if(parameters!=null){
				Collections.addAll(all,parameters);
			}
			all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex)));
			all.add(new SQLParameter(Types.INTEGER,new Integer(number)));
			statement=createStatement(sql,all.toArray(new SQLParameter[all.size()]));
			return retrieve(statement, sql);
		}
		finally{
			close(statement);
		}
	}
	/**
	 * Binds each parameter by position with setObject using only its value, not its declared SQL
	 * type. A SQLException is turned into the unchecked JdbcException, and the caller owns and
	 * closes the returned statement.
	 */
	private PreparedStatement createStatement(String sql,
			SQLParameter[] parameters){
		PreparedStatement command = null;
		try {
			command=connection.prepareStatement(sql);
			if(parameters!=null&&parameters.length>0){
				for(int i=0;i<parameters.length;i++){
					command.setObject(i+1, parameters[i].getValue());
				}
			}
			return command;
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}
	}
	/**
	 * Runs the caller's query unchanged with its parameters, and the base class's queryLong
	 * produces the returned number.
	 */
	@Override
	public long countResultNum(String query,SQLParameter[] parameters) throws SQLException {
		PreparedStatement command = null;
		try {
			command=createStatement(query,parameters);
			return queryLong(command);
		} finally{
			close(command);
		}
	}
	/**
	 * Lists the distinct principals holding 'read' on the node, each with its type.
	 */
	@Override
	public PrincipalTypeData[] findReadPrincsByNode(
			String nodeID) throws SQLException {
		PreparedStatement command = null;
		  try{
			  command=connection.prepareStatement(SQL_FINDRead);
			  command.setString(1,nodeID);
			  return retriev(command,SQL_FINDRead);
		  }
		  finally{
			  close(command);
		  }
	}

}
