package com.braravik.longcon.repository;

import com.braravik.common.util.RangeIterator;

/**
 * A <code>NodeIterator</code> iterates over a range of nodes.
 */
public interface NodeIterator<T> extends RangeIterator<T> {

    /**
     * Returns the next node in the iteration.
     *
     * @return the next node
     */
    Node nextNode();

    /**
     * Hints the number of nodes to fetch at a time.
     *
     * @param size the number of nodes
     */
    void setFetchSize(long size);
}
