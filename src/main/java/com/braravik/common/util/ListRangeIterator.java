/*
 * Walks a list by index without copying it; position counts the elements returned or skipped, and
 * getSize reads the list's current size.
 */
package com.braravik.common.util;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A RangeIterator over a list.
 */
public class ListRangeIterator<T> implements RangeIterator<T> {

    private final List<T> list;
    private int position;

    public ListRangeIterator(List<T> list) {
        this.list = list;
    }

    public boolean hasNext() {
        return position < list.size();
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(position++);
    }

    /** Throws NoSuchElementException when fewer than skipNum elements are left. */
    public void skip(long skipNum) {
        // Example: with size 5 at position 3, skip 2 ends at 5, while skip 3 throws and leaves the
        // position unchanged.
        if (skipNum > list.size() - position) {
            throw new NoSuchElementException();
        }
        position += (int) skipNum;
    }

    public long getPosition() {
        return position;
    }

    public long getSize() {
        return list.size();
    }
}
