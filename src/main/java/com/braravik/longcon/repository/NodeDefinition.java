package com.braravik.longcon.repository;

import java.util.Iterator;

/**
 * The definition of a kind of node: its property definitions and its place in the definition
 * hierarchy.
 */
public interface NodeDefinition {

    /**
     * Returns the identifier of this definition.
     *
     * @return the identifier
     */
    String getID();

    /**
     * Returns a property definition of this definition.
     *
     * @param id the identifier of the property definition
     * @return the property definition, null if there is none
     */
    PropertyDefinition getPropertyDefinition(String id);

    /**
     * Returns the definitions derived from this one.
     *
     * @param recursive true for all descendants, false for the direct ones only
     * @return the derived definitions
     */
    NodeDefinitionIterator getInheritDefinitions(boolean recursive);

    /**
     * Returns the definition this one is derived from, null if there is none.
     *
     * @return the super definition
     */
    NodeDefinition getSuperDefinition();

    /**
     * Returns the property definitions of this definition.
     *
     * @return the property definitions
     */
    Iterator<PropertyDefinition> propertyDefinitions();

    /**
     * Tells whether this definition is the given one or derived from it.
     *
     * @param definitionId the identifier of the definition
     * @return true if it is of that type
     */
    boolean isNodeType(String definitionId);
}
