package com.braravik.longcon.repository;

/**
 * A property definition that stands for child nodes of a node definition.
 */
public interface ChildNodeDefinition extends PropertyDefinition {

    /**
     * Returns the definition of the child nodes.
     *
     * @return the child node definition
     */
    NodeDefinition getNodeDefinition();
}
