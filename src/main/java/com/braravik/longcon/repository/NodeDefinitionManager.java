package com.braravik.longcon.repository;

/**
 * Gives access to the node definitions of a repository.
 */
public interface NodeDefinitionManager {

    /**
     * Returns a node definition.
     *
     * @param id the identifier of the definition
     * @return the definition
     */
    NodeDefinition getDefinition(String id);
}
