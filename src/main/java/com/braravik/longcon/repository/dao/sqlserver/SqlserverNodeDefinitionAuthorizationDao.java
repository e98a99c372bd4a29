/*
 * Reads and writes rows of node_definition_authorization, each granting one action on one node
 * definition to one principal of a given type, using the connection inherited from JdbcDao. Every
 * public method prepares one statement, binds its parameters by position, runs it and closes it in
 * a finally block, so no statement outlives the call. Queries go through retrieve or retriev,
 * which map each row into NodeDefinitionAuthorizationData or PrincipalTypeData via populate or
 * popu. The two principal lookups build their SQL at run time by placing clauses from inherited
 * recursive helpers inside fixed fragments.
 */
package com.braravik.longcon.repository.dao.sqlserver;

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

public class SqlserverNodeDefinitionAuthorizationDao extends JdbcDao
   implements NodeDefinitionAuthorizationDao
{
   /**
    * Used only at trace level, to log how long each query took.
    */
   private static final Log log = LogFactory.getLog(SqlserverNodeDefinitionAuthorizationDao.class);

   private static final String SQL_CREATE = 
         "insert into node_definition_authorization(PRINCIPAL_ID, PRINCIPAL_TYPE, DEFINITION_ID, ACTION) " + 
         "values(?,?,?,?)";
   
   private static final String SQL_DELETE = 
         "delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? and PRINCIPAL_ID=?";

   private static final String SQL_DELETE_BY_NODE = 
         "delete from node_definition_authorization where DEFINITION_ID=?";

   private static final String SQL_DELETE_BY_NODEACTION = 
         "delete from node_definition_authorization where DEFINITION_ID=? and ACTION=? ";
   

   
   /**
    * Joined in findAuthorizationByPrincipal with recursive clauses between them. Each fragment
    * ends with "d.pkid in", so a parenthesized clause must follow it, and the caller supplies
    * every closing parenthesis.
    */
   private static final String SQL_FIND_BY_PRINCIPALAndAuthorization1 =
         "select distinct * from node_definition_authorization where (DEFINITION_ID=? or DEFINITION_ID in " +
         "(select d.pkid from node_definition d where d.pkid in ";
   private static final String SQL_FIND_BY_PRINCIPALAndAuthorization2 =
         " and ACTION=? and (PRINCIPAL_ID= ? or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
   private static final String SQL_FIND_BY_PRINCIPALAndAuthorization3 =
         " or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
   
   

   
   /**
    * Joined in findByPrincipal the same way. The first fragment opens a PRINCIPAL_ID group that
    * the caller must close.
    */
   private static final String SQL_FIND_BY_PRINCIPAL1 =
         "select distinct * from node_definition_authorization where (PRINCIPAL_ID= ? or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
   private static final String SQL_FIND_BY_PRINCIPAL2 =
         " or PRINCIPAL_ID in (select d.pkid from node_definition d where d.pkid in ";
   
   
   /**
    * Direct grants on one node and action, with no expansion over related definitions.
    */
   private static final String SQL_FIND_BY_PERMISSION = 
         "select distinct * from node_definition_authorization where DEFINITION_ID=? and ACTION=?";
   
   private static final String SQL_FIND_BY_principalIdAndAction = 
	   "select distinct * from node_definition_authorization t where t.principal_id =? and t.ACTION=?";   
   

   private static final String SQL_FIND_BY_NODEID = 
	   	"select distinct * from node_definition_authorization t Where t.DEFINITION_ID =? ";
   
   
   /**
    * The new principal id is the first placeholder because SET comes before WHERE. The WHERE
    * clause names no action, so every action row of the old principal on the node is rewritten.
    */
   private static final String SQL_UPDATE_PRINCIPAL = 
		   " update node_definition_authorization " +
		   " set PRINCIPAL_ID =?" +
		   " where DEFINITION_ID=? and PRINCIPAL_ID =? " ;
	
	private static final String SQL_CLEAR = 
		   "delete from node_definition_authorization " +
		   "  where " +
		   " DEFINITION_ID=? and PRINCIPAL_ID =?";

	private static final String SQL_SELECT_ACTION = 
		   "select ACTION from node_definition_authorization " +
		   "  where " +
		   " DEFINITION_ID=? and PRINCIPAL_ID =?";

   /**
    * Distinct over id and type only, so a principal holding several actions on the node appears
    * once.
    */
   private static final String SQL_FIND_BYNODE = 
	" select " +
	" distinct PRINCIPAL_ID,PRINCIPAL_type" + 
	" from" +
	" node_definition_authorization" +
	" where " +
	" DEFINITION_ID= ?" ; 
   
   /**
    * Same as SQL_FIND_BYNODE, but restricted to rows whose action is the literal 'read'.
    */
   private static final String SQL_FINDRead = 
	" select " +
	" distinct PRINCIPAL_ID,PRINCIPAL_type" + 
	" from" +
	" node_definition_authorization" +
	" where " +
	" DEFINITION_ID= ? and action='read' ";    

   
   
   
   public SqlserverNodeDefinitionAuthorizationDao() {}
   
   /**
    * Binds in the column order of SQL_CREATE; the principal type is the only int column.
    */
   @Override
   public void create(NodeDefinitionAuthorizationData data) throws SQLException
   {
      PreparedStatement command = null;
      try {
         command = connection.prepareStatement(SQL_CREATE);
         command.setString(1, data.getPrincipalID());
         command.setInt(2, data.getPrincipalType());
         command.setString(3, data.getDefinitionID());
         command.setString(4, data.getAction());
         
         command.executeUpdate();
         
      } finally{
         close(command);
      }
      
   }

   @Override
   public void update(NodeDefinitionAuthorizationData data)
   {
      
   }

   /**
    * Chooses the row by definition, action and principal only; the principal type in data plays no
    * part.
    */
   @Override
   public void delete(NodeDefinitionAuthorizationData data) throws SQLException
   {
      PreparedStatement command = null;
      try{
         command = connection.prepareStatement(SQL_DELETE);
         command.setString(1, data.getDefinitionID());
         command.setString(2, data.getAction());
         command.setString(3, data.getPrincipalID());
         
         command.executeUpdate();
         
      } finally{
         close(command);
      }
      
   }

   /**
    * Removes every grant on the node, whatever the action or principal.
    */
   @Override
   public void deleteByNode(String nodeID) throws SQLException
   {
      PreparedStatement command = null;
      try{
         command = connection.prepareStatement(SQL_DELETE_BY_NODE);
         command.setString(1, nodeID);
         
         command.executeUpdate();
         
      }finally{
         close(command);
      }
      
   }
   
   /**
    * Removes one action on a node for every principal that holds it.
    */
   @Override
   public void deleteByNodeAndAction(String nodeID, String action) throws SQLException
   {
   	  PreparedStatement command = null;
      try {
         command = connection.prepareStatement(SQL_DELETE_BY_NODEACTION);
         command.setString(1, nodeID);
         command.setString(2, action);
         
         command.executeUpdate();
      } finally{
         close(command);
      }
      
   }
   
   
   /**
    * Returns a grant of action on nodeID, or on a definition reached from it by the recursive
    * clause. The grant may be held by principalId directly, by definitions reached from the
    * node_type definition whose pkid is principalId, or by definitions reached from principalId
    * itself. Returns null when nodeID is null or empty or nothing matches; if several rows match,
    * only the first is kept.
    */
   @Override
   public NodeDefinitionAuthorizationData findAuthorizationByPrincipal(String nodeID, String action,
         String principalId) throws SQLException
   {
      String SQL_FIND_BY_PRINCIPALAndAuthorization = null;
      // Each " )))" closes the clause, its subselect and the opening group of its condition. The
      // middle " ))" leaves the PRINCIPAL_ID group open, so the third fragment can add another
      // alternative to it.
      if(nodeID!=null&&!nodeID.equals("")){
          // quotes are doubled because the principal id is embedded as a string literal
          SQL_FIND_BY_PRINCIPALAndAuthorization = new StringBuilder(SQL_FIND_BY_PRINCIPALAndAuthorization1)
	          .append(" ( ")
	          .append
	          (getClauseForRecursiveSqlserver("node_definition", "super_id", "pkid", null,nodeID,"pkid"))
	          .append(" )))")
	          .append(SQL_FIND_BY_PRINCIPALAndAuthorization2)
	          .append(" ( ")
	          .append(getClauseForRecursiveSqlserverSQL("node_definition", "super_id", "pkid", null
	        		  ,"select t.definition from node_type t where t.pkid='"+String.valueOf(principalId).replace("'", "''")+"'","pkid"))
	          .append(" ))")
	          .append(SQL_FIND_BY_PRINCIPALAndAuthorization3)
	          .append(" ( ")
	          .append(getClauseForRecursiveSqlserver("node_definition", "super_id", "pkid", null,principalId,"pkid"))
	          .append(" )))").toString();
	      
	      // The fixed fragments hold exactly three placeholders: DEFINITION_ID, ACTION,
	      // PRINCIPAL_ID. These positions stay correct only while the embedded clauses add none.
	      PreparedStatement command = null;
	      try {
	         command = connection.prepareStatement(SQL_FIND_BY_PRINCIPALAndAuthorization);
	         command.setString(1, nodeID);
	         command.setString(2, action);
	         command.setString(3, principalId);
	         
	         NodeDefinitionAuthorizationData[] result = retrieve(command, SQL_FIND_BY_PRINCIPALAndAuthorization);
	         if( result!=null&&result.length>0 )
	            return result[0];
	         else
	            return null;
	      }finally{
	         close( command );
	      }
      }
      // Reached only when nodeID is null or empty; no query runs.
      return null;
   }

   /**
    * Returns every grant held by principalID directly, through definitions reached from its
    * node_type definition, or through definitions reached from principalID itself. Gives null for
    * a null or empty id; otherwise an array, possibly empty.
    */
   @Override
   public NodeDefinitionAuthorizationData[] findByPrincipal(String principalID) 
      throws SQLException
   {
      String SQL_FIND_BY_PRINCIPAL = null;
      if(principalID!=null&&!principalID.equals("")){
	      // quotes are doubled because the principal id is embedded as a string literal
	      SQL_FIND_BY_PRINCIPAL =
	    	  new StringBuilder(SQL_FIND_BY_PRINCIPAL1)
	    	  .append(" ( ")
	          .append(getClauseForRecursiveSqlserverSQL("node_definition", "super_id", "pkid", null,
	        	  "select t.definition from node_type t where t.pkid='"+principalID.replace("'", "''")+"'","pkid"))
	          .append(" )))")
	          .append(SQL_FIND_BY_PRINCIPAL2)
	          .append(" ( ") 
	          .append(getClauseForRecursiveSqlserver("node_definition", "super_id", "pkid", null,principalID,"pkid"))
	          .append(" ))").toString();
	      // Only the PRINCIPAL_ID in the first fixed fragment is a placeholder; the id inside the
	      // embedded subselect is inlined text.
	      PreparedStatement command = null;
	      try {
	         command = connection.prepareStatement(SQL_FIND_BY_PRINCIPAL);
	         command.setString(1, principalID);
	         
	         return retrieve(command, SQL_FIND_BY_PRINCIPAL);
	      }finally{
	         close(command);
	      }
      }
      return null;
   }
   
  /*
   *return node_definition_authorization
   * */
	
   @Override
   public NodeDefinitionAuthorizationData[] findPrincipalByAuthorization(String nodeID, String action)
	   throws SQLException
   {
      // Direct lookup only, unlike the recursive principal queries above.
      PreparedStatement command = null;
      try {
         command = connection.prepareStatement(SQL_FIND_BY_PERMISSION);
         command.setString(1, nodeID);
         command.setString(2, action);
         
         return retrieve(command, SQL_FIND_BY_PERMISSION);
      }finally{
         close(command);
      }
   }

   @Override
   public NodeDefinitionAuthorizationData[] findByPrincipalAndAction(String principalId, String action)
   	throws SQLException
   {
      // Exact principal id match; grants inherited through definitions are not included.
      PreparedStatement command = null;
      try {
         command = connection.prepareStatement(SQL_FIND_BY_principalIdAndAction);
         command.setString(1, principalId);
         command.setString(2, action);
         
         return retrieve(command, SQL_FIND_BY_principalIdAndAction);
      }finally{
         close(command);
      }
   
   }   
   
   /**
    * Retrieves the node definition authorization records for a statement
    */
   private NodeDefinitionAuthorizationData[] retrieve(PreparedStatement statement, String sql) 
      throws SQLException
   {
      // start stays 0 unless tracing is on. The logged time covers only executeQuery, not the row
      // mapping.
      long start = 0;
      if( log.isTraceEnabled() )
         start = System.currentTimeMillis();
         
      ResultSet rs = statement.executeQuery();
      
      if( log.isTraceEnabled() )
            log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
      
      ArrayList<NodeDefinitionAuthorizationData> result = new ArrayList<NodeDefinitionAuthorizationData>();
      while( rs.next() ){
         NodeDefinitionAuthorizationData data = new NodeDefinitionAuthorizationData();
         populate( rs, data );
         
         result.add(data);
      }
      
      // The statement is closed here and again by the caller's finally. Callers must not reuse it
      // after this returns.
      rs.close();
      statement.close();
      
      // An empty result set gives a zero-length array, never null.
      return result.toArray(new NodeDefinitionAuthorizationData[result.size()]);
   }   
   
   /**
    * Reads columns by name, so any query passed to retrieve must return ACTION, PRINCIPAL_ID,
    * PRINCIPAL_TYPE and DEFINITION_ID; the select * queries do.
    */
   protected void populate( ResultSet rowset, 
         NodeDefinitionAuthorizationData  data) throws SQLException
   {
      data.setAction(rowset.getString("ACTION"));
      data.setPrincipalID(rowset.getString("PRINCIPAL_ID"));
      data.setPrincipalType(rowset.getInt("PRINCIPAL_TYPE"));
      data.setDefinitionID(rowset.getString("DEFINITION_ID"));
      
   }
   
   @Override
   public NodeDefinitionAuthorizationData[] findByNode(String nodeID) throws SQLException {
	   PreparedStatement command = null;
	      try {
	         // Returns every action row on the node for all principals, as full records.
	         command = connection.prepareStatement(SQL_FIND_BY_NODEID);
	         command.setString(1, nodeID);
	         return retrieve(command, SQL_FIND_BY_NODEID);
	      }finally{
	         close(command);
	      }
  
   }

   @Override
   public void updataPrincipal(String nodeID, String oldprincipalID,
		 String newprincipalID)
   throws SQLException
   {
	      // Binding order is new id, node, old id, which follows SQL_UPDATE_PRINCIPAL's
	      // placeholders, not the parameter list.
	      PreparedStatement command = null;
	      try{
	         command = connection.prepareStatement(SQL_UPDATE_PRINCIPAL);
	         command.setString(1,newprincipalID);
	         command.setString(2, nodeID);
	         command.setString(3, oldprincipalID);
	         command.executeUpdate();
	      }finally{
	         close(command);
	      }

   }

   
@Override
public void clearActions(String nodeID, String principalID)
throws SQLException
{
	      // Deletes every action the principal holds on the node, leaving other principals' grants
	      // in place.
	      PreparedStatement command = null;
	      try{
	         command = connection.prepareStatement(SQL_CLEAR);
	         command.setString(1, nodeID);
	         command.setString(2, principalID);
	         command.executeUpdate();
	      }finally{
	         close(command);
	      }


}

/**
 * Returns one action string per matching row, in the order the database returns them. Gives a
 * zero-length array when the principal has no grant on the node.
 */
@Override
public String[] findActions(String nodeID, String principalID)
throws SQLException
{
	      PreparedStatement statement = null;
	      ResultSet rs =null;
	      try{
	         statement = connection.prepareStatement(SQL_SELECT_ACTION);

	         statement.setString(1, nodeID);
	         statement.setString(2, principalID);
	         rs = statement.executeQuery();
		     // Built with generics, so the array conversion below is typed String[].
		     Vector<String> v = new Vector<String>() ;
		     while (rs.next()) {
				v.add(rs.getString(1));
			}
	         return v.toArray(new String[v.size()]);

	      }finally{
	         close(statement,rs);
	      }

}

/**
 * Returns one PrincipalTypeData per distinct principal and type pair holding any action on the
 * node.
 */
@Override
public PrincipalTypeData[] findPrincsByNode(String nodeID)
throws SQLException
{
	      PreparedStatement command = null;
	      try {
	         command = connection.prepareStatement(SQL_FIND_BYNODE);
	         command.setString(1, nodeID);
	         return retriev(command, "select distinct * from node_definition_authorization t Where t.DEFINITION_ID =? ");
	      }finally{
	         close(command);
	      }

}

/**
 * Mirrors retrieve but maps rows to PrincipalTypeData. It also closes the statement itself, and
 * the sql argument is used only in the trace message.
 */
private PrincipalTypeData[] retriev(PreparedStatement statement, String sql) 
 throws SQLException
{
	   long start = 0;
	   if( log.isTraceEnabled() )
		start = System.currentTimeMillis();
		   
	   ResultSet rs = statement.executeQuery();
		  
	  if( log.isTraceEnabled() )
		log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
		  
	  ArrayList<PrincipalTypeData> result = new ArrayList<PrincipalTypeData>();
	   while( rs.next() ){
	      PrincipalTypeData data = new PrincipalTypeData();
	      popu( rs, data );
	         
	      result.add(data);
	   }
		  
	   rs.close();
	   statement.close();
		  
	   return result.toArray(new PrincipalTypeData[result.size()]);
}  
   
/**
 * JDBC column labels are matched case-insensitively, so PRINCIPAL_TYPE finds the PRINCIPAL_type
 * column selected by the queries that use this.
 */
protected void popu( ResultSet rowset, PrincipalTypeData data) throws SQLException
{
		   data.setPrincipal(rowset.getString("PRINCIPAL_ID"));
		   data.setType(rowset.getInt("PRINCIPAL_TYPE"));	  
}


@Override
public NodeDefinitionAuthorizationData[] search(String query, SQLParameter[] parameters, int fromIndex, int number)
throws SQLException
{	

    // The query is rewritten by the inherited range helper before any parameter is bound.
    String sql = JdbcDao.toRangeQueryForSqlserver(query);
    PreparedStatement statement = null;
    try {
    	List<SQLParameter> all = new ArrayList<SQLParameter>();
    	if (parameters!=null) {
    		Collections.addAll(all, parameters);
    	}
    	// The two range bounds go after the caller's parameters, so the range placeholders must
    	// come after every placeholder in query. For example, fromIndex 20 and number 10 append 30
    	// and then 20.
    	all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
    	all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
        statement = createStatement( sql, all.toArray(new SQLParameter[all.size()]) );
        
       return retrieve(statement, sql);
    } finally{
       close(statement);
    }
}

/**
 * Binds each parameter by position with setObject, passing only its value, not its declared SQL
 * type. A failed prepare or bind is rethrown unchecked as JdbcException.
 */
private PreparedStatement createStatement( String sql, SQLParameter[] parameters )
{
	      PreparedStatement command = null;
	      try{
	         command = connection.prepareStatement( sql );
	         if( parameters!=null&&parameters.length>0 ){
	            for( int i=0; i<parameters.length; i++ )
	            	command.setObject(i + 1, parameters[i].getValue());
	         }
	         
	         return command;
	      } catch(SQLException ex){
	         throw new JdbcException(ex);
	      }
}

@Override
public long countResultNum(String query, SQLParameter[] parameters)
throws SQLException
{
   PreparedStatement command = null;

   try{
      // The query is used as given, with no range wrapping. The count is the single long read by
      // the inherited queryLong.
      command = createStatement(query, parameters );
      return queryLong(command);
   } finally{
      close(command);
   }
}


@Override
public PrincipalTypeData[] findReadPrincsByNode(String nodeID)
throws SQLException
{
	      PreparedStatement command = null;
	      try {
	         // Only principals whose action is 'read' are returned; other actions on the same node
	         // are ignored.
	         command = connection.prepareStatement(SQL_FINDRead);
	         command.setString(1, nodeID);
	         return retriev(command, SQL_FINDRead);
	      }finally{
	         close(command);
	      }

}


}
