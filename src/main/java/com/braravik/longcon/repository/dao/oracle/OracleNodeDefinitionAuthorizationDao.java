/*
 * Stores and queries rows of the node_definition_authorization table, where each row grants one
 * action on one node definition to one principal, identified by a principal id and an integer
 * principal type. Every method prepares a statement on the connection inherited from JdbcDao,
 * binds its arguments by position and closes the statement in a finally block. Row-returning
 * queries go through one of two helpers: retrieve builds full NodeDefinitionAuthorizationData
 * rows, and retriev builds PrincipalTypeData pairs. The two principal lookups use Oracle CONNECT
 * BY to walk super_id links upward, so a grant stored on an ancestor definition also matches.
 */
package com.braravik.longcon.repository.dao.oracle;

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

/**
 * The OracleNodeDefinitionAuthorizationDao is a JDBC implementation of NodeDefinitionAuthorizationDao for the Oracle database.
 */

public class OracleNodeDefinitionAuthorizationDao extends JdbcDao implements NodeDefinitionAuthorizationDao {

/**
 * Read only inside retrieve and retriev, which time each query when trace logging is on.
 */
private static final Log log = LogFactory.getLog(OracleNodeDefinitionAuthorizationDao.class);
	
	/**
	 * The column order here fixes the order in which create binds principal id, principal type,
	 * definition id and action.
	 */
	private static final String SQL_CREATE = "insert into node_definition_authorization"
		+ "(PRINCIPAL_ID, PRINCIPAL_TYPE, DEFINITION_ID, ACTION) "
		+ "values(?,?,?,?)";
    private static final String SQL_DELETE = "delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? and PRINCIPAL_ID=?";
    private static final String SQL_DELETE_BY_NODE = "delete from node_definition_authorization where DEFINITION_ID=?";
    private static final String SQL_DELETE_BY_NODEACTION = "delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? ";
    /**
     * Definitions match when they are the given definition or one of its ancestors: starting at a
     * pkid, each CONNECT BY step moves to the row whose pkid equals the previous row's super_id.
     * Principals match when they equal the given id, are an ancestor of the definition of the
     * node_type whose pkid is that id, or are an ancestor of the node_definition whose pkid is
     * that id. The placeholders bind as definition, definition, action, then principal three
     * times.
     */
    private static final String SQL_FIND_BY_PRINCIPALAndAuthorization = "select * from node_definition_authorization where (DEFINITION_ID=? or DEFINITION_ID in (select d.pkid from node_definition d start with d.pkid=?   connect by prior d.super_id=  d.pkid)) " +
										    		"and ACTION=? and (PRINCIPAL_ID= ? or PRINCIPAL_ID  in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?)   connect by prior d.super_id=  d.pkid)   " +
										    		"or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id=  d.pkid)) ";
    /**
     * Uses the same three-way principal match as the query above but filters on neither definition
     * nor action, so all three placeholders take the same principal id.
     */
    private static final String SQL_FIND_BY_PRINCIPAL = "select * from node_definition_authorization where (PRINCIPAL_ID= ? or PRINCIPAL_ID  in (select d.pkid from node_definition d start with d.pkid in (select t.definition from node_type t where t.pkid=?)   connect by prior d.super_id=  d.pkid)   " +
			"or PRINCIPAL_ID in (select d.pkid from node_definition d start with d.pkid=? connect by prior d.super_id=  d.pkid)) ";
    private static final String SQL_FIND_BY_PERMISSION = "select * from node_definition_authorization where DEFINITION_ID=? and ACTION=?";
    private static final String SQL_FIND_BY_principalIdAndAction = "select * from node_definition_authorization t where t.principal_id =? and t.ACTION=?";
    private static final String SQL_FIND_BY_NODEID="select * from node_definition_authorization t Where t.DEFINITION_ID =? ";
    private static final String SQL_UPDATE_PRINCIPAL=" update node_definition_authorization  set PRINCIPAL_ID =?  where DEFINITION_ID=? and PRINCIPAL_ID =? ";
    private static final String SQL_CLEAR = "delete from node_definition_authorization   where  DEFINITION_ID=? and PRINCIPAL_ID =?";
    private static final String SQL_SELECT_ACTION = "select  ACTION from node_definition_authorization   where  DEFINITION_ID=? and PRINCIPAL_ID =?";
    /**
     * DISTINCT collapses a principal that holds several actions on the definition into a single id
     * and type pair.
     */
    private static final String SQL_FIND_BYNODE = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_definition_authorization    where  DEFINITION_ID= ?";
    /**
     * The action is the literal 'read', so the only placeholder is the definition id.
     */
    private static final String SQL_FINDRead = " select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_definition_authorization    where  DEFINITION_ID= ? and action='read' ";

	/**
	 * Inserts one grant row; the principal type is bound as an int, and the action is stored
	 * exactly as given.
	 */
	public void create(NodeDefinitionAuthorizationData authData) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_CREATE);
			command.setString(1, authData.getPrincipalID());
			command.setInt(2, authData.getPrincipalType());
			command.setString(3, authData.getDefinitionID());
			command.setString(4, authData.getAction());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	public void update(NodeDefinitionAuthorizationData authData) {
	}

    /**
     * Deletes by definition, action and principal id only, so the principal type of the passed
     * data plays no part in the match.
     */
    public void delete(NodeDefinitionAuthorizationData authData) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE);
            command.setString(1, authData.getDefinitionID());
            command.setString(2, authData.getAction());
            command.setString(3, authData.getPrincipalID());
            command.executeUpdate();
        } finally {
        	this.close(command);
        }
    }

    /**
     * Removes every grant on the definition, whatever the principal or action.
     */
    public void deleteByNode(String nodeID) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_NODE);
            command.setString(1, nodeID);
            command.executeUpdate();
        } finally {
        	this.close(command);
        }
    }
    public void deleteByNodeAndAction(String nodeID,String action) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_NODEACTION);
            command.setString(1, nodeID);
            command.setString(2, action);
            command.executeUpdate();
        } finally {
        	this.close(command);
        }
    }

	/**
	 * Binds the node id to the first two placeholders, the action to the third and the principal
	 * id to the last three. It returns the first row that matches directly or through inheritance,
	 * or null when no row matches.
	 */
	public NodeDefinitionAuthorizationData findAuthorizationByPrincipal(String nodeID, String action, String principalId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
			command.setString(1, nodeID);
			command.setString(2, nodeID);
			command.setString(3, action);
			command.setString(4, principalId);
			command.setString(5, principalId);
			command.setString(6, principalId);
			NodeDefinitionAuthorizationData[] result = this.retrieve(command, SQL_FIND_BY_PRINCIPALAndAuthorization);
			// The query has no ORDER BY, so when several rows match, the database decides which
			// one comes back as result[0].
			if (result == null || result.length <= 0) {
				return null;
			} else {
				return result[0];
			}
		} finally {
			close(command);
		}
	}

	/**
	 * Lists every grant held by the principal itself or inherited through its ancestor
	 * definitions, across all definitions and actions.
	 */
	public NodeDefinitionAuthorizationData[] findByPrincipal(String principalID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
			command.setString(1, principalID);
			command.setString(2, principalID);
			command.setString(3, principalID);
			return this.retrieve(command, SQL_FIND_BY_PRINCIPAL);
		} finally {
			close(command);
		}
	}

	public NodeDefinitionAuthorizationData[] findPrincipalByAuthorization(String nodeID, String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_PERMISSION);
			command.setString(1, nodeID);
			command.setString(2, action);
			return this.retrieve(command, SQL_FIND_BY_PERMISSION);
		} finally {
			close(command);
		}
	}
	
	public NodeDefinitionAuthorizationData[] findByPrincipalAndAction(String principalId, String action) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_principalIdAndAction);
			command.setString(1, principalId);
			command.setString(2, action);
			return this.retrieve(command, SQL_FIND_BY_principalIdAndAction);
		} finally {
			close(command);
		}
	}
	/**
	 * Runs the query and turns each row into a new data object via populate. It closes the result
	 * set and statement itself before returning, and returns an empty array rather than null when
	 * no row is found.
	 */
	private NodeDefinitionAuthorizationData[] retrieve(final PreparedStatement statement, String sql) throws SQLException {
		long start = 0;
    	if (log.isTraceEnabled()) {
    		start = System.currentTimeMillis();
    	}
		
		ResultSet rs = statement.executeQuery();
		
    	if (log.isTraceEnabled()) {
    		log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
    	}
    	
		ArrayList<NodeDefinitionAuthorizationData> result = new ArrayList<NodeDefinitionAuthorizationData>();
		while(rs.next()) {
			NodeDefinitionAuthorizationData data = new NodeDefinitionAuthorizationData();
			populate(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result.toArray(new NodeDefinitionAuthorizationData[result.size()]);
	}
	
	/**
	 * Reads columns by name, so the query must select all four columns; getInt yields 0 when
	 * PRINCIPAL_TYPE is SQL NULL.
	 */
	protected void populate(ResultSet rowset, NodeDefinitionAuthorizationData data) throws SQLException{
		data.setAction(rowset.getString("ACTION"));
		data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
		data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
		data.setDefinitionID(rowset.getString("DEFINITION_ID"));
	}

	public NodeDefinitionAuthorizationData[] findByNode(String nodeID) throws SQLException {

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_NODEID);
			command.setString(1, nodeID);
			return this.retrieve(command, SQL_FIND_BY_NODEID);
		} finally {
			close(command);
		}
	}

	/**
	 * Moves every grant on the definition from the old principal to the new one, across all
	 * actions, without touching the principal type.
	 */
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
			close(command);
		}
	}
	/**
	 * Deletes all of the principal's actions on the definition in one statement.
	 */
	public void clearActions(String nodeID,String principalID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_CLEAR);
			command.setString(1, nodeID);
			command.setString(2, principalID);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Collects the ACTION column of each matching row in query order, giving an empty array when
	 * the principal has no grants on the definition.
	 */
	public String[] findActions(String nodeID,String principalID) throws SQLException {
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
        	close(statement, rs);
        }
	}

	/**
	 * Returns each distinct principal id and type that holds any action on the definition.
	 */
	public PrincipalTypeData[] findPrincsByNode(String nodeID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BYNODE);
			command.setString(1, nodeID);
			return this.retriev(command, SQL_FIND_BY_NODEID);
		} finally {
			close(command);
		}
	}
	/**
	 * Does the same as retrieve but maps only principal id and type through popu, so it fits
	 * queries that select just those two columns.
	 */
	private PrincipalTypeData[] retriev(PreparedStatement statement, String sql) throws SQLException {
		long start = 0;
    	if (log.isTraceEnabled()) {
    		start = System.currentTimeMillis();
    	}
		
		ResultSet rs = statement.executeQuery();
		
    	if (log.isTraceEnabled()) {
    		log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
    	}
    	
		ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();
		while(rs.next()) {
			PrincipalTypeData data = new PrincipalTypeData();
			popu(rs, data);
			result.add(data);
		}
		rs.close();
		statement.close();
		return result.toArray(new PrincipalTypeData[result.size()]);
	}
	protected void popu(ResultSet rowset, PrincipalTypeData data) throws SQLException{
		data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		data.setType(rowset.getInt("PRINCIPAL_TYPE"));
	}

	/**
	 * Wraps the caller's query with toRangeQuery and binds the caller's parameters first, then two
	 * integer bounds.
	 */
	public NodeDefinitionAuthorizationData[] search(String query,
			SQLParameter[] parameters, int fromIndex, int number)
			throws SQLException {
		String sql = toRangeQuery(query);
		PreparedStatement statement = null;
		try {
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if (parameters != null) {
		         Collections.addAll(all,parameters);
		    }
			// The upper bound is fromIndex plus number, bound before fromIndex itself; for
			// example, fromIndex 20 and number 10 bind 30 and then 20. The sum is int arithmetic.
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex+number)));
		    all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
			statement = createStatement(sql,all.toArray(new SQLParameter[all.size()]));
			return retrieve(statement, sql);
		}finally{
			this.close(statement);
		}
	}
	/**
	 * Binds each parameter's value with setObject at positions starting from 1. A null or empty
	 * array leaves the statement unbound, and a SQLException is rethrown wrapped in JdbcException.
	 */
	private PreparedStatement createStatement(String sql, SQLParameter[] parameters) {
	     PreparedStatement command = null;

	     try {
	       command = connection.prepareStatement(sql);
	       if ((parameters == null) || (parameters.length <= 0))
	         return command;
	       for (int i = 0; i < parameters.length; ++i)
	         command.setObject(i + 1, parameters[i].getValue());
	     }
	     catch (SQLException ex) {
	       throw new JdbcException(ex);
	     }

	     return command;
	   }
	/**
	 * Runs the caller's query unchanged with its parameters and hands the statement to queryLong;
	 * the result stays 0 only if the statement cannot be built.
	 */
	public long countResultNum(String query, SQLParameter[] parameters)
			throws SQLException {
		long result = 0;
		 PreparedStatement command = null;
	     try {
	       command = createStatement(query,parameters);
	       result = queryLong(command);
	     } finally {
	       close(command);
	     }
	     return result;
	}

	/**
	 * Same as findPrincsByNode but limited to principals that hold the read action.
	 */
	public PrincipalTypeData[] findReadPrincsByNode(String nodeID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FINDRead);
			command.setString(1, nodeID);
			return this.retriev(command, SQL_FINDRead);
		} finally {
			close(command);
		}
	}

}
