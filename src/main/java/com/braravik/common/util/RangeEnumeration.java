package com.braravik.common.util;

import java.util.Enumeration;

/**
 * An enumeration that knows its size and position and can skip ahead.
 */
public interface RangeEnumeration<T> extends Enumeration<T> {

    /** Skips the next skipNum elements. */
    void skip(long skipNum);

    /** The number of elements returned or skipped so far. */
    long getPosition();

    /** The number of elements in all. */
    long getSize();
}
