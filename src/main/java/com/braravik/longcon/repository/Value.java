package com.braravik.longcon.repository;

import java.io.InputStream;
import java.util.Calendar;

/**
 * A <code>Value</code> object represents a single value of one of the
 * property types defined in <code>PropertyType</code>.
 */
public interface Value extends Comparable<Object> {

  /**
   * Returns the type of this value, one of the constants defined in
   * <code>PropertyType</code>.
   *
   * @return an <code>int</code> indicating the type of this value.
   */
  public int getType();

  /**
   * Returns the <code>String</code> representation of the value.
   *
   * @return a <code>String</code>.
   */
  public String getString() throws ValueFormatException;

  /**
   * Returns the <code>InputStream</code> representation of the value.
   *
   * @return a <code>InputStream</code>.
   */
  public InputStream getStream() throws ValueFormatException;

  /**
   * Returns the <code>boolean</code> representation of the value.
   *
   * @return a <code>boolean</code>.
   * @throws ValueFormatException if the conversion is illegal.
   */
  public boolean getBoolean() throws ValueFormatException;

  /**
   * Returns the <code>Calendar</code> representation of the value.
   *
   * @return a <code>Calendar</code>.
   * @throws ValueFormatException if the conversion is illegal.
   */
  public Calendar getDate() throws ValueFormatException;

  /**
   * Returns the <code>long</code> representation of the value.
   *
   * @return a <code>long</code>.
   * @throws ValueFormatException if the conversion is illegal.
   */
  public long getLong() throws ValueFormatException;

  /**
   * Returns the <code>double</code> representation of the value.
   *
   * @return a <code>double</code>.
   * @throws ValueFormatException if the conversion is illegal.
   */
  public double getDouble() throws ValueFormatException;
}
