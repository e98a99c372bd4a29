/*
 * Adapts a node iterator into an iterator of other objects: every positioning, counting and
 * removal call goes straight to the wrapped iterator, while a subclass's next() pulls nodes
 * through nextNode and turns each into its own element.
 */
package com.braravik.longcon.repository;

import com.braravik.common.util.RangeIterator;

/**
 * Base of iterators that turn the nodes of a node iterator into other objects; subclasses write
 * <code>next()</code>.
 */
public abstract class NodeIteratorWrapper<T> implements RangeIterator<T> {

    /**
     * The wrapped node iterator.
     */
    protected NodeIterator<?> iterator;

    public NodeIteratorWrapper(NodeIterator<?> iterator) {
        this.iterator = iterator;
    }

    /**
     * Returns the next node of the wrapped iterator.
     *
     * @return the next node
     */
    protected Node nextNode() {
        return iterator.nextNode();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public void skip(long skipNum) {
        iterator.skip(skipNum);
    }

    @Override
    public long getPosition() {
        // Position and size come from the wrapped iterator, so they stay right only while each
        // call of next() consumes exactly one node.
        return iterator.getPosition();
    }

    @Override
    public long getSize() {
        return iterator.getSize();
    }

    @Override
    public void remove() {
        iterator.remove();
    }
}
