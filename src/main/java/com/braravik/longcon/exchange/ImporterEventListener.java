package com.braravik.longcon.exchange;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.PropertyDefinition;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: listener for import events.</p>
 *
 */
public interface ImporterEventListener {
	/**
	 * Information event listener
	 * 
	 * @param info information
	 */
	void info(String info);
	
	/**
	 * Error event listener
	 * 
	 * @param error error
	 */
	void error(String error);
	
	/**
	 * Node definition imported event listener
	 * 
	 * @param nodeDefinition imported node definition
	 */
	void nodeDefinitionImported(NodeDefinition nodeDefinition);
	
	/**
	 * Property definition imported event listener
	 * 
	 * @param propertyDefinition imported property definition
	 */
	void propertyDefinitionImported(PropertyDefinition propertyDefinition);
	
	/**
	 * Node imported event listener
	 * 
	 * @param node imported node
	 */
	void nodeImported(Node node);
	
}
