/*
 * Maintains node_definition_super, where each row links a definition_id to one super_id, over the
 * inherited JDBC connection. Inserts and deletes act on a single pair. Lookups go through
 * retrieve, which collects every SUPER_ID, or retrieveSingle, which keeps one. Every method closes
 * its statement in a finally block.
 */
package com.braravik.longcon.repository.dao.sqlserver;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.dao.NodeDefinitionSuperDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlserverNodeDefinitionSuperDao extends JdbcDao
implements NodeDefinitionSuperDao {
	/**
	 * Used only at trace level, to log query time.
	 */
	private static final Log log = LogFactory.getLog(SqlserverNodeDefinitionSuperDao.class);
	
	public SqlserverNodeDefinitionSuperDao() {}

	/**
	 * Unlike the other methods, a SQL failure here is rethrown wrapped in DatabaseException
	 * instead of propagating as SQLException.
	 */
	@Override
	public void delete(String nodeDefinitionID, String superDefinitionID)
			throws SQLException{
		String SQL_DELETE = "delete from node_definition_super " 
							+"where definition_id=? and super_id=?";
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement( SQL_DELETE );
			statement.setString(1, nodeDefinitionID);
			statement.setString(2, superDefinitionID);
			statement.executeUpdate();
		} catch (SQLException ex) {

			throw new DatabaseException(ex);
			
		} finally{
			close( statement );
		}

	}

	/**
	 * Returns every super id linked to the definition, or an empty list when there is none.
	 */
	@Override
	public ArrayList<String> findByNodeDefinitionID(String nodeDefinitionID)
	throws SQLException{
		String SQL_FINDBYNODEDEFINITIONID = "select distinct * from node_definition_super t where t.definition_id=?";
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FINDBYNODEDEFINITIONID);
			statement.setString(1, nodeDefinitionID);
			return retrieve(statement,SQL_FINDBYNODEDEFINITIONID);

		} finally{
			close(statement);
		}
	}

	/**
	 * Returns superID when the link exists, otherwise null.
	 */
	@Override
	public String findByNodeDefinitionIDAndSuperID(String nodeDefinitionID,
			String superID) throws SQLException {
		String SQL_FINDBYNODEDEFINITIONIDANDSUPERID = "select * from node_definition_super t where t.definition_id=? and t.super_id=?";
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FINDBYNODEDEFINITIONIDANDSUPERID);
			statement.setString(1, nodeDefinitionID);
			statement.setString(2, superID);
			return retrieveSingle(statement,SQL_FINDBYNODEDEFINITIONIDANDSUPERID);

		} finally{
			close(statement);
		}
	}

	/**
	 * Adds one link row.
	 */
	@Override
	public void insert(String nodeDefinitionID, String superDefinitionID)
	throws SQLException{
		String SQL_INSERT ="insert into node_definition_super"+" (definition_id,super_id)"+ 
						   " values"+
						   " (?,?)";
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, nodeDefinitionID);
			statement.setString(2, superDefinitionID);
			statement.executeUpdate();

		} finally{
			close(statement);
		}
	}
   /**
    * Retrieves the super definition ids for a statement
    */
	private ArrayList<String> retrieve(PreparedStatement statement, String sql) 
		throws SQLException
	{	  
		   // The timing covers only executeQuery and is logged only when tracing is on.
		   long start = 0;
		   if( log.isTraceEnabled() )
		         start = System.currentTimeMillis();
		   
		   ResultSet rs = statement.executeQuery();
		   
		   if( log.isTraceEnabled() )
		         log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
		   
		   ArrayList<String> superIDs = new ArrayList<String>();
		   while( rs.next() ){
		      superIDs.add(rs.getString("SUPER_ID"));
		   }
		   
		   rs.close();
		   statement.close();
	   
		return superIDs;
	}
	
	private String retrieveSingle(PreparedStatement statement, String sql) 
	throws SQLException
	{	  
		   long start = 0;
		   if( log.isTraceEnabled() )
		         start = System.currentTimeMillis();
		   
		   ResultSet rs = statement.executeQuery();
		   
		   if( log.isTraceEnabled() )
		         log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
		   
		   String superID = null;
		   // The loop reads every row and keeps the last one, so duplicate link rows still yield a
		   // single id.
		   while( rs.next() ){
			   superID = rs.getString("SUPER_ID");
		   }
		   
		   rs.close();
		   statement.close();
	   
		return superID;
	}

}
