package com.braravik.longcon.repository;

/**
 * A <code>Row</code> object is a representation of a query result row. It is returned
 * from iterating over a <code>RowIterator</code>.
 */
public interface Row {

  /**
   * Returns the value of the selected column <code>columnName</code>.
   *
   * @param columnName        name of selected column
   * @return the value of the selected column
   */
  Value getValue(String columnName);

  /**
   * Returns the values of all the columns in this row.
   *
   * @return the values of all the columns in this row.
   */
  Value[] getValues();

  /**
   * Returns the node in this row.
   *
   * @return a node
   */
  Node getNode();
}
