/*
 * Records the synchronised content node IDs in syn_content_id, with a definition ID and a type
 * stored for each. insert adds a row, delete removes every row for a node ID, and findDefinition
 * reads one node's definition ID. find loads the whole table into a map from node ID to type. Each
 * SQL string is an instance field placed next to the method that uses it.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.SynContentIDDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**存储网站同步的内容的ID
 */
public class OracleSynContentIDDao extends JdbcDao implements SynContentIDDao{
private static final Log log = LogFactory.getLog(OracleSynContentIDDao.class);
private String DELETE_ID="delete from syn_content_id t where t.nodeid=?";
public void delete(String ID) throws SQLException{
	PreparedStatement statement = null;
	try {
		statement = this.connection.prepareStatement(DELETE_ID);
		statement.setString(1, ID);
		statement.executeUpdate();
	
	} finally {
		this.close(statement);
	}
}
private String FIND_IDS="select * from syn_content_id";
/**
 * Loads every row of the table into memory; see retrieve for how duplicate node IDs are merged.
 */
public Map<String, String> find() throws SQLException{
	PreparedStatement statement = null;
	try {
		statement = this.connection.prepareStatement(FIND_IDS);
		return retrieve(statement,FIND_IDS);
	} finally {
		this.close(statement);
	}
}
private String FIND_definitionID="select t.definitionID from syn_content_id t where t.nodeid=?";
public String findDefinition(String contentID) throws SQLException{
	PreparedStatement statement = null;
	try {
		statement = this.connection.prepareStatement(FIND_definitionID);
		statement.setString(1, contentID);
		ResultSet rs=statement.executeQuery();
		// With no matching row the result is an empty string rather than null; if several rows
		// share the node ID, the loop leaves the definition ID of the last row read.
		String result=new String();
		while (rs.next()) {
			result= rs.getString("definitionID");
			}
		rs.close();
		statement.close();
		return result;
	
	} finally {
		this.close(statement);
	}
}
private String INSERT_ID="insert into syn_content_id t (t.nodeid,t.definitionID,t.type) values (?,?,?)";
public void insert(String ID, String definitionID,String type) throws SQLException{
	PreparedStatement statement = null;
	try {
		statement = this.connection.prepareStatement(INSERT_ID);
		statement.setString(1, ID);
		statement.setString(2, definitionID);
		// The type is stored as a string and is the value find later returns for this node ID.
		statement.setString(3, type);
		statement.executeUpdate();
	} finally {
		this.close(statement);
	}
}
private Map<String, String> retrieve(PreparedStatement statement,String sql)
throws SQLException {
	 long start = 0l;
	 if (log.isTraceEnabled()) {
	     start = System.currentTimeMillis();
	 }
	 ResultSet rs = statement.executeQuery();
	 if(log.isTraceEnabled()) {
	     log.trace("[" + (System.currentTimeMillis() - start)
	                         + "]: query " + sql);
	 }
	 // HashMap keeps no row order, and a node ID that appears twice keeps the type of the later
	 // row, since put overwrites the earlier entry.
	 Map<String, String> result=new HashMap<String, String>();
	 while (rs.next()) {
	 	String contentID=rs.getString("nodeid");
	 	String type=rs.getString("type");
	 	result.put(contentID, type);
	 	}
	 rs.close();
	 statement.close();
	 return result;
	 }

}
