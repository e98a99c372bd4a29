package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.PropertyDefinition;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal property definition.
 */
public interface InternalPropertyDefinition extends PropertyDefinition{
	/**
	 * Set the flag whether it is protected.
	 * 
	 * @param isProtected the flag whether it is protected
	 */
	public void setProtected(boolean isProtected);
}
