package com.braravik.longcon.repository;

/**
 * This interface is used to prepare queries.
 */
public interface QueryManager {
    /**
     * Builds a query from the statement text for the given node definition.
     */
    Query createQuery(NodeDefinition nodeDefinition, String statement);
}
