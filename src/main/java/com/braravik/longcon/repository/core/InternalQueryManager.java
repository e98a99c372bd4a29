package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.QueryManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This class represent a internal query manager.
 */
public class InternalQueryManager implements QueryManager {
	private Map<String, QueryCreator> creators;
	
	private static InternalQueryManager instance;
	/**
	 * Get the instance of the query manager.
	 * 
	 * @return the instance of the query manager.
	 */
	public static InternalQueryManager getInstance() {
		return instance;
	}
	
	public InternalQueryManager() {
		// Each construction replaces the shared instance, so getInstance returns the latest
		// manager, or null before one exists.
		instance = this;
		creators = new Hashtable<String, QueryCreator>();
	}
		
	/**
	 * Initialize the query manager.
	 */
	public void init() {
		
	}
	
	/**
	 * @see QueryManager#createQuery(NodeDefinition, String)
	 */
	@Override
	public Query createQuery(NodeDefinition nodeDefinition, String language) {
		QueryCreator queryCreator = creators.get(language);
		// An unregistered language fails here instead of yielding a null query.
		if (queryCreator == null) throw new IllegalArgumentException("There is " +
				"no query creator register with name " + language);
		return queryCreator.createQuery(nodeDefinition);
	}

	/**
	 * Register a query creator.
	 * @param language the language
	 * @param queryCreator the query creator
	 */
	public void register(String language, QueryCreator queryCreator) {
		// Registering a language again replaces its creator; Hashtable throws NullPointerException
		// on a null language or creator.
		creators.put(language, queryCreator);
	}
}
