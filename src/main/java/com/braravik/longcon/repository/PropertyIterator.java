package com.braravik.longcon.repository;

import com.braravik.common.util.RangeIterator;

/**
 * A <code>PropertyIterator</code> provides a simple means of iterating over an
 * arbitrary subset of properties.
 */
public interface PropertyIterator<E> extends RangeIterator<E> {

  /**
   * Returns the next element in the iteration.
   *
   * @return the next element in the iteration.
   */
  public Node nextProperty();
}
