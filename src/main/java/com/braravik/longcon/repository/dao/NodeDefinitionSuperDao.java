/*
 * Declares data access for pairs of node definition ID and super node ID: adding or removing one
 * pair, listing strings for a definition, and looking up one pair.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

public interface NodeDefinitionSuperDao extends Dao {
	
	public void insert(String nodeDefinitionID, String superNodeID)throws SQLException;
	public void delete(String nodeDefinitionID, String superNodeID)throws SQLException;
	/**
	 * Returns every string stored for the given definition ID as a list.
	 */
	public ArrayList<String> findByNodeDefinitionID(String nodeDefinitionID) throws SQLException;
	public String findByNodeDefinitionIDAndSuperID(String nodeDefinitionID, String superID) throws SQLException;

}
