/*
 * Formats a single value, a whole property, or one indexed value of a property, by a format
 * string.
 */
package com.braravik.longcon.repository;

/**
 * 属性格式化的接口。
 * 提供一个共有的模块，可以把参数不一样的同一种格式化需求（常见在一个属性的多值中），统一处理起来。
 */
public interface PropertyFormat {

  public String format(Value value, String format);

  public String format(Property prop, String format);

  public String format(Property prop, int index, String format);
}
