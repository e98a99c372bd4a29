package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Query;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal query creator.
 */
public interface QueryCreator {
	/**
	 * Coolink query for Oracle 1.0.
	 */
	static final String COOLINK_ORACLE_1_0 = "COOLINK_ORACLE_1.0";
	/**
	 * Coolink query for Oracle 1.1.
	 */
	static final String COOLINK_ORACLE_1_1 = "COOLINK_ORACLE_1.1";
	/**
	 * Coolink query for Mysql 1.0.
	 */
    static final String COOLINK_MYSQL_1_0 = "COOLINK_MYSQL_1.0";
	
	/**
	 * Create a query.
	 * 
	 * @param nodeDefinition the nodeDefinition for the query search
	 * @return the query
	 */
	public Query createQuery(NodeDefinition nodeDefinition);
}
