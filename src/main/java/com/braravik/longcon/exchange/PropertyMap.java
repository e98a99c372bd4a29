package com.braravik.longcon.exchange;

import java.util.Iterator;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: maps keys to values and properties to keys.</p>
 *
 */
public interface PropertyMap {

	/**
	 * getMappedProperty and getKey look up by value; getMappedValue and mapToValue take a key.
	 */
	Iterator<String> keys();
	
	boolean mapToValue(String key);

	String getMappedValue(String key);
	
	String getMappedProperty(String value);
	
	String getKey(String value); 
	
	void addValueMap(String key, String value);
	
	void addPropertyMap(String property, String key);
	
}
