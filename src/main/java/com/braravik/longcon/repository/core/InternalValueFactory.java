package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.ValueFactory;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal value factory.
 */
public interface InternalValueFactory extends ValueFactory{
}
