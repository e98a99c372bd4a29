package com.braravik.longcon.repository;

import com.braravik.common.util.RangeIterator;

/**
 * A <code>NodeDefinitionIterator</code> iterates over a range of node definitions.
 */
public interface NodeDefinitionIterator extends RangeIterator<NodeDefinition> {

    /**
     * Returns the next definition in the iteration.
     *
     * @return the next definition
     */
    NodeDefinition nextDefinition();
}
