package com.braravik.longcon.repository;

/**
 * A property of a node: its values and its definition.
 */
public interface Property {

    /**
     * Returns the identifier of the property definition.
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
     * Returns the values of the property.
     *
     * @return the values
     */
    Value[] getValues();

    /**
     * Returns the definition of the property.
     *
     * @return the definition
     */
    PropertyDefinition getDefinition();

    /**
     * Returns the node that holds the property.
     *
     * @return the node
     */
    Node getParent();
}
