/*
 * Read-only iteration over a result's items, plus their total count.
 */
package com.braravik.common.util;

/**
 * Iterates over the items of a result that knows its size.
 */
public interface PageIterator {

    boolean hasNext();

    Object next();

    /** The number of items in all. */
    long getSize();
}
