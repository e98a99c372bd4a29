package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.PropertyDefinition;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal node definition.
 */
public interface InternalNodeDefinition extends NodeDefinition{
	/**
	 * Get the order number of the internal property definition in super node 
	 * definition.
	 * 
	 * @param propertyDefinition property definition
	 * @return order number relative to the super node definition, -1 if the 
	 * property is not in super node definition.
	 */
	public int getOrderNo(PropertyDefinition propertyDefinition);
	
	/**
	 * Add a property definition into as a inherited property definition for a
	 * internal node definition 
	 * 
	 * @param propertyDefinition the property definition
	 */
	public void addInheritedPropertyDefinition(PropertyDefinition propertyDefinition);
}
