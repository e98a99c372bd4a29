package com.braravik.longcon.repository;

/**
 * The definition of a property of a node definition.
 */
public interface PropertyDefinition {

    /**
     * Returns the identifier of this property definition.
     *
     * @return the identifier
     */
    String getID();

    /**
     * Returns the type of the property, one of the constants of <code>PropertyType</code>.
     *
     * @return the type
     */
    int getType();

    /**
     * Returns the identifier of the node definition a reference property refers to.
     *
     * @return the referenced definition identifier
     */
    String getReferenceType();

    /**
     * Returns the node definition that declares this property.
     *
     * @return the declaring definition
     */
    NodeDefinition getDeclaringNodeDefinition();

    /**
     * Returns the default values of the property.
     *
     * @return the default values
     */
    Value[] getDefaultValues();
}
