package com.braravik.longcon.repository;

import com.braravik.common.util.RangeIterator;

/**
 * A <code>RowIterator</code> provides a simple means of iterating over an
 * arbitrary subset of rows.
 */
public interface RowIterator extends RangeIterator<Row> {

  /**
   * Returns the next <code>Row</code> in the iteration.
   *
   * @return the next <code>Row</code> in the iteration.
   */
  Row nextRow();

  /**
   * Returns an array of strings listing the columns selected in the query that
   * generated this iterator.
   *
   * @return an array of strings listing the columns selected in the query
   * @throws RepositoryException if a repository error occurs.
   */
  String[] getColumnNames() throws RepositoryException;

  /**
   * Hints the number of rows to fetch at a time.
   *
   * @param rows
   */
  void setFetchSize(int rows);
}
