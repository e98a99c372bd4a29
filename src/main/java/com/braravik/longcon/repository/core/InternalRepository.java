package com.braravik.longcon.repository.core;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.ValidatorParser;
import com.braravik.longcon.repository.data.NodeData;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal repository.
 */
public interface InternalRepository extends Repository{
	/**
	 * To create a new JdbcDaoFactory.
	 * 
	 * @return the JdbcDaoFactory
	 */
	public JdbcDaoFactory newJdbcDaoFactory();
	
	/**
	 * Get the validator parser.
	 * 
	 * @return the validator parser
	 */
	public ValidatorParser getValidatorParser();
	
	/**
	 * Making a node from a node data.
	 * 
	 * @param nodeData the node data
	 * @return the node.
	 */
	public Node makeNode(NodeData nodeData);
	
	/**
	 * Get the version of the repository.
	 * 
	 * @return the version
	 */
	public String getVersion();
}
