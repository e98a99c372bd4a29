/*
 * A SQL Server data-access object that keeps the NODE_AUTHORIZATION table, where each row grants
 * one principal one action on one node, with a principal type and a quota. Writes are
 * single-statement inserts, updates and deletes on the connection inherited from JdbcDao. Reads go
 * through retrieve or retriev, which run the query, map each row and return an array. The two
 * principal lookups build part of their SQL text at call time, adding recursive node_definition
 * clauses from getClauseForRecursiveSqlserverSQL. search and countResultNum run caller-supplied
 * query text through createStatement, which binds the parameters in array order.
 */
package com.braravik.longcon.repository.dao.sqlserver;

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

public class SqlserverNodeAuthorizationDao extends JdbcDao implements NodeAuthorizationDao {
  private static final Log log = LogFactory.getLog(SqlserverNodeAuthorizationDao.class);
  /**
   * The placeholders are bound in this column order by create: principal id, principal type, node
   * id, action, quota.
   */
  private static final String SQL_CREATE = "insert into NODE_AUTHORIZATION(PRINCIPAL_ID, PRINCIPAL_TYPE, NODE_ID, ACTION, QUOTA) values(?,?,?,?,?)";
  private static final String SQL_DELETE = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and PRINCIPAL_ID=?";
  private static final String SQL_DELETE_BY_NODE = "delete from NODE_AUTHORIZATION where NODE_ID=?";
  private static final String SQL_DELETE_BY_NODEACTION = "delete from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? ";
  /**
   * Only a prefix: the caller appends a parenthesised recursive clause, closes it, then appends
   * the second fragment and another clause, so the parentheses balance only after the whole string
   * is assembled.
   */
  private static final String SQL_FIND_BY_PRINCIPALAndAuthorization1 = "select distinct * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=? and (PRINCIPAL_ID = ? or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
  private static final String SQL_FIND_BY_PRINCIPALAndAuthorization2 = " or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
  /**
   * The same two-fragment layout as the authorization lookup, without the node and action filters,
   * so only one placeholder is left for the principal id.
   */
  private static final String SQL_FIND_BY_PRINCIPAL1 = "select distinct * from NODE_AUTHORIZATION where (PRINCIPAL_ID = ? or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
  private static final String SQL_FIND_BY_PRINCIPAL2 = " or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";

  private static final String SQL_FIND_BY_PERMISSION = "select distinct * from NODE_AUTHORIZATION where NODE_ID=? and ACTION=?";

  private static final String SQL_FIND_BY_NODEID = "select distinct * from node_authorization t Where t.Node_Id =? ";
  private static final String SQL_UPDATE_PRINCIPAL = "update node_authorization  set PRINCIPAL_ID =? where NODE_ID=? and PRINCIPAL_ID =? ";
  private static final String SQL_CLEAR = "delete from node_authorization where  NODE_ID=? and PRINCIPAL_ID =?";
  private static final String SQL_SELECT_ACTION = "select ACTION from node_authorization where  NODE_ID=? and PRINCIPAL_ID =?";

  /**
   * Returns each distinct principal and type pair granted anything on the node; the read-only
   * variant below adds a fixed action literal.
   */
  private static final String SQL_FIND_BYNODE = " select distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization where  NODE_ID= ?";

  private static final String SQL_FINDRead = "select  distinct PRINCIPAL_ID,PRINCIPAL_type from node_authorization where  NODE_ID= ? and action='read' ";

  @Override
  public void create(NodeAuthorizationData data) throws SQLException {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_CREATE);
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
  public void update(NodeAuthorizationData data)
  {
  }

  @Override
  public void delete(NodeAuthorizationData data) throws SQLException {
    PreparedStatement command = null;
    try {
      // The placeholders go node, action, principal, which differs from the field order on the
      // data object, so the bindings must follow the SQL text.
      command = this.connection.prepareStatement(SQL_DELETE);

      command.setString(1, data.getNodeID());
      command.setString(2, data.getAction());
      command.setString(3, data.getPrincipalID());
      command.executeUpdate();
    } finally {
      close(command);
    }
  }

  @Override
  public void deleteByNode(String nodeID)throws SQLException {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_DELETE_BY_NODE);
      command.setString(1, nodeID);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }

  @Override
  public void deleteByNodeAndAction(String nodeID, String action)
    throws SQLException
  {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_DELETE_BY_NODEACTION);
      command.setString(1, nodeID);
      command.setString(2, action);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }

  @Override
  public NodeAuthorizationData findAuthorizationByPrincipal(String nodeID, String action, String principalId)
    throws SQLException
  {
    // Built per call because the principal id is written into the recursive clauses as a literal;
    // single quotes are doubled first, so a'b is written as 'a''b'.
    String SQL_FIND_BY_PRINCIPALAndAuthorization=null;
    // A null or empty node returns null before any SQL is built or run.
    if ((nodeID == null) || (nodeID.equals(""))) {
      return null;
    }
    // matches the principal itself or any node definition in the recursive super_id hierarchy
    SQL_FIND_BY_PRINCIPALAndAuthorization=SQL_FIND_BY_PRINCIPALAndAuthorization1+" ( "+getClauseForRecursiveSqlserverSQL("node_definition",  "super_id",
		      "pkid", null,  "select t.definition from node_type t where t.pkid='"+String.valueOf(principalId).replace("'", "''")+"'", "pkid")+" ))"+SQL_FIND_BY_PRINCIPALAndAuthorization2+" ( "+getClauseForRecursiveSqlserverSQL("node_definition",  "super_id",
		      "pkid", null,  "select '"+String.valueOf(principalId).replace("'", "''")+"'", "pkid")+" )))";
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
      command.setString(1, nodeID);
      command.setString(2, action);
      // The third placeholder takes the raw principal id, while the literal parts use
      // String.valueOf, so a null id binds SQL NULL here but is written as the text null in the
      // clauses.
      command.setString(3, principalId);
      // Several rows can match (the principal itself plus inherited definitions); only the first
      // row returned is used, and no row gives null.
      NodeAuthorizationData[] result = retrieve(command, SQL_FIND_BY_PRINCIPALAndAuthorization);
      if ((result == null) || (result.length <= 0)) {
        return null;
      }
      return result[0];
    } finally {
      close(command);
    }
  }

  @Override
  public NodeAuthorizationData[] findByPrincipal
    (String principalID)
    throws SQLException {
	  String SQL_FIND_BY_PRINCIPAL=null;
    // Unlike findAuthorizationByPrincipal, the guard here is on the principal, so null or empty
    // input returns null instead of an empty array.
    if ((principalID == null) || (principalID.equals(""))) {
      return null;
    }
SQL_FIND_BY_PRINCIPAL=(SQL_FIND_BY_PRINCIPAL1+" ( "+getClauseForRecursiveSqlserverSQL("node_definition",  "super_id",
	      "pkid", null,  "select t.definition from node_type t where t.pkid='"+principalID.replace("'", "''")+"'", "pkid")+" ))"+SQL_FIND_BY_PRINCIPAL2+" ( "+getClauseForRecursiveSqlserverSQL("node_definition",  "super_id",
	      "pkid", null,  "select '"+principalID.replace("'", "''")+"'", "pkid")+" )))");
    // The literal parts use principalID directly, which the guard above already ensures is not
    // null.
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
      command.setString(1, principalID);
      return retrieve(command, SQL_FIND_BY_PRINCIPAL);
    } finally {
      close(command);
    }
  }

  @Override
  public NodeAuthorizationData[] findPrincipalByAuthorization(String nodeID, String action)
    throws SQLException {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_FIND_BY_PERMISSION);
      command.setString(1, nodeID);
      command.setString(2, action);
      return retrieve(command, SQL_FIND_BY_PERMISSION);
    } finally {
      close(command);
    }
  }

  /**
   * Never returns null; no rows gives an empty array. It closes the result set and the statement
   * itself, and the callers close the statement again in their finally blocks.
   */
  private NodeAuthorizationData[] retrieve(PreparedStatement statement, String sql) throws SQLException {
    long start = 0L;
    // The start time is taken only when trace logging is on, so the elapsed figure is logged only
    // in that case.
    if (log.isTraceEnabled()) {
      start = System.currentTimeMillis();
    }
    ResultSet rs = statement.executeQuery();
    if (log.isTraceEnabled()) {
      log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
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
   * Reads columns by name, so any query passed to retrieve, including caller text in search, must
   * return ACTION, PRINCIPAL_ID, PRINCIPAL_TYPE, QUOTA and NODE_ID.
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
  public NodeAuthorizationData[] findByNode(String nodeID) throws SQLException {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_FIND_BY_NODEID);
      command.setString(1, nodeID);
      return retrieve(command, SQL_FIND_BY_NODEID);
    } finally {
      close(command);
    }
  }

  @Override
  public void updataPrincipal(String nodeID, String oldprincipalID, String newprincipalID) throws SQLException {
    PreparedStatement command = null;
    try {
      // Every row of the old principal on this node is moved to the new one, whatever the action.
      command = this.connection.prepareStatement(SQL_UPDATE_PRINCIPAL);
      command.setString(1, newprincipalID);
      command.setString(2, nodeID);
      command.setString(3, oldprincipalID);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }

  @Override
  public void clearActions(String nodeID, String principalID) throws SQLException {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_CLEAR);
      command.setString(1, nodeID);
      command.setString(2, principalID);
      command.executeUpdate();
    }
    finally
    {
      close(command);
    }
  }

  /**
   * Returns one entry per matching row in result-set order, and an empty array when the principal
   * has nothing on the node.
   */
  @Override
  public String[] findActions(String nodeID, String principalID) throws SQLException {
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

  @Override
  public PrincipalTypeData[] findPrincsByNode(String nodeID)
    throws SQLException
  {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(SQL_FIND_BYNODE);
      command.setString(1, nodeID);
      return retriev(command, SQL_FIND_BYNODE);
    } finally {
      close(command);
    }
  }

  /**
   * Works like retrieve but maps to principal and type pairs, for the two queries that select only
   * those columns.
   */
  private PrincipalTypeData[] retriev(PreparedStatement statement, String sql)
    throws SQLException
  {
    long start = 0L;
    if (log.isTraceEnabled()) {
      start = System.currentTimeMillis();
    }
    ResultSet rs = statement.executeQuery();
    if (log.isTraceEnabled()) {
      log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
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

  /**
   * Needs only PRINCIPAL_ID and PRINCIPAL_TYPE, which match the two columns selected by
   * SQL_FIND_BYNODE and SQL_FINDRead.
   */
  protected void popu(ResultSet rowset, PrincipalTypeData data)
    throws SQLException
  {
    data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
    data.setType(rowset.getInt("PRINCIPAL_TYPE"));
  }

  @Override
  public NodeAuthorizationData[] search(String query, SQLParameter[] parameters, int fromIndex, int number)
    throws SQLException
  {
    // The caller's query is turned into a range query; the two range bounds are bound as the last
    // two parameters below.
    String sql = JdbcDao.toRangeQueryForSqlserver(query);
    PreparedStatement statement = null;
    try {
      // A null parameter array is treated as empty, so only the two range bounds are bound.
      List<SQLParameter> all = new ArrayList<SQLParameter>();
      if (parameters != null) {
        Collections.addAll(all, parameters);
      }

      // The upper bound is added first, then the start: fromIndex 20 with number 10 appends 30
      // then 20, after any caller parameters.
      all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
      all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
      statement = createStatement(sql, all.toArray(new SQLParameter[all.size()]));

      return retrieve(statement, sql); } finally {
      close(statement);
    }
  }

  /**
   * Binds parameters positionally from index 1 in array order; on any SQL failure it closes the
   * half-built statement and rethrows the error wrapped in JdbcException.
   */
  private PreparedStatement createStatement(String sql, SQLParameter[] parameters) {
    PreparedStatement command = null;
    try {
      command = this.connection.prepareStatement(sql);
      if ((parameters != null) && (parameters.length > 0)) {
        for (int i = 0; i < parameters.length; ++i) {
          // Only the value is passed, so the driver picks the SQL type from the Java object rather
          // than from any type held in the SQLParameter.
          command.setObject(i + 1, parameters[i].getValue());
        }
      }
      return command;
    } catch (SQLException ex) {
      close(command);
      throw new JdbcException(ex);
    }
  }

  @Override
  public long countResultNum(String query, SQLParameter[] parameters) throws SQLException {
    long result = 0L;
    PreparedStatement command = null;
    try {
      // The query must produce a single numeric value for queryLong; the result starts at 0 and is
      // returned after the statement is closed.
      command = createStatement(query, parameters);
      result = queryLong(command);
    } finally {
      close(command);
    }
    return result;
  }
  @Override
  public PrincipalTypeData[] findReadPrincsByNode(String nodeID) throws SQLException {
	    PreparedStatement command = null;
	    try {
	      // Like findPrincsByNode but limited to rows whose action is the literal read.
	      command = this.connection.prepareStatement(SQL_FINDRead);
	      command.setString(1, nodeID);
	      return retriev(command, SQL_FINDRead);
	    } finally {
	      close(command);
	    }
	  }
}
