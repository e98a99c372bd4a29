package com.braravik.longcon.repository.core;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.repository.NodeDefinitionManager;
import com.braravik.longcon.repository.ValidatorParser;
import com.braravik.longcon.repository.ValueFactory;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal node definition manager.
 */
public interface InternalNodeDefinitionManager extends NodeDefinitionManager {
	/**
	 * To create a new JdbcDaoFactory.
	 * 
	 * @return the JdbcDaoFactory
	 */
	public JdbcDaoFactory newJdbcDaoFactory();
	
	/**
	 * Get the value factory.
	 * 
	 * @return the value factory
	 */
	public ValueFactory getValueFactory();
	
	/**
	 * Get the validator parser.
	 * 
	 * @return the validator parser
	 */
	public ValidatorParser getValidatorParser();
}
