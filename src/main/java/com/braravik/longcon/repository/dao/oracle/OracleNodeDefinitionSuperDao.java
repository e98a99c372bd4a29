/*
 * Maintains the node_definition_super table, which links a node definition to each of its super
 * definitions, one row per pair. Each method prepares, binds, executes and closes a single
 * statement on the inherited connection. retrieve collects every SUPER_ID of a result, while
 * retrieveSingle keeps only one.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.dao.NodeDefinitionSuperDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleNodeDefinitionSuperDao extends JdbcDao implements NodeDefinitionSuperDao {
	
	private static final Log log = LogFactory.getLog(OracleNodeDefinitionSuperDao.class);
	
	/**
	 * Removes one link, matched on both the definition and the super definition.
	 */
	private String SQL_DELETE = "delete from node_definition_super t where t.definition_id=? and super_id=?";
	public void delete(String nodeDefinitionID, String superDefinitionID)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = this.connection.prepareStatement(SQL_DELETE);
			statement.setString(1, nodeDefinitionID);
			statement.setString(2, superDefinitionID);
			statement.executeUpdate();
		}catch(SQLException ex){
			// Only delete wraps SQLException in DatabaseException; the other methods let it
			// propagate.
			throw new DatabaseException(ex);	
		}finally{
			this.close(statement);
		}
	}

	private String SQL_FINDBYNODEDEFINITIONID = "select * from node_definition_super t where t.definition_id=?";
	/**
	 * Returns the super ids linked to the definition as a list, which is empty when the definition
	 * has no link.
	 */
	public ArrayList<String> findByNodeDefinitionID(String nodeDefinitionID)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = this.connection.prepareStatement(SQL_FINDBYNODEDEFINITIONID);
			statement.setString(1, nodeDefinitionID);
			return this.retrieve(statement, SQL_FINDBYNODEDEFINITIONID);
		}finally{
			this.close(statement);
		}
	}

	private String SQL_FINDBYNODEDEFINITIONIDANDSUPERID = "select * from node_definition_super t where t.definition_id=? and t.super_id=?";
	/**
	 * Returns the super id when the pair is linked, otherwise null, which lets a caller test for
	 * an existing link.
	 */
	public String findByNodeDefinitionIDAndSuperID(String nodeDefinitionID,
			String superID) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = this.connection.prepareStatement(SQL_FINDBYNODEDEFINITIONIDANDSUPERID);
			statement.setString(1, nodeDefinitionID);
			statement.setString(2, superID);
			return this.retrieveSingle(statement, SQL_FINDBYNODEDEFINITIONIDANDSUPERID);
		}finally{
			this.close(statement);
		}
	}






	public void insert(String nodeDefinitionID, String superDefinitionID)
			throws SQLException {
        
		PreparedStatement statement = null;
        try {
        	statement = this.connection.prepareStatement(SQL_INSERT);
            statement.setString(1, nodeDefinitionID);
            statement.setString(2,superDefinitionID);
            statement.executeUpdate();
        } finally {
            this.close(statement);
        }
	}
	
	/**
	 * Although declared after insert, this instance field is set during construction, before any
	 * method runs.
	 */
	private String SQL_INSERT = "insert into node_definition_super (definition_id,super_id) values (?,?)"; 
	private ArrayList<String> retrieve(final PreparedStatement statement, String sql) throws SQLException {
		long start = 0;
    	if (log.isTraceEnabled()) {
    		start = System.currentTimeMillis();
    	}
		
		ResultSet rs = statement.executeQuery();
		
    	if (log.isTraceEnabled()) {
    		log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
    	}
    	
		ArrayList<String> superIDs = new ArrayList<String>();
		while(rs.next()) {
			superIDs.add(rs.getString("SUPER_ID"));
		}
		rs.close();
		statement.close();
		return superIDs;
	}
	/**
	 * The loop keeps overwriting superID, so with several rows the last one read wins, and with
	 * none the result is null.
	 */
	private String retrieveSingle(PreparedStatement statement, String sql) throws SQLException{
		long start = 0;
    	if (log.isTraceEnabled()) {
    		start = System.currentTimeMillis();
    	}
		
		ResultSet rs = statement.executeQuery();
		
    	if (log.isTraceEnabled()) {
    		log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
    	}
    	
		String superID = null;
		while(rs.next()) {
			superID = rs.getString("SUPER_ID");
		}
		rs.close();
		statement.close();
		return superID;    	
	}
}
