package com.braravik.common.util;

import java.util.Iterator;

/**
 * An iterator that knows its size and position and can skip ahead.
 */
public interface RangeIterator<T> extends Iterator<T> {

    /** Skips the next skipNum elements. */
    void skip(long skipNum);

    /** The number of elements returned or skipped so far. */
    long getPosition();

    /** The number of elements in all. */
    long getSize();
}
