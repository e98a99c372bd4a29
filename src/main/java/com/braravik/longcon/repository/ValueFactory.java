package com.braravik.longcon.repository;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Title: 值对象工厂定义
 * Description: 提供从值到特定值对象的转换
 */
public interface ValueFactory {

    /**
     * 从string到Value
     *
     * @param data String
     * @return Value
     */
    Value createValue(String data);

    /**
     * 根据类型，从string到Value
     *
     * @param data String
     * @param type int
     * @return Value
     */
    Value createValue(String data, int type) throws ValueFormatException;

    /**
     * 根据类型，从object到Value
     *
     * @param data Object
     * @param type int
     * @return Value
     */
    Value createValue(Object data, int type) throws ValueFormatException;

    /**
     * 从long到Value
     *
     * @param data long
     * @return Value
     */
    Value createValue(long data);

    /**
     * 从double到Value
     *
     * @param data double
     * @return Value
     */
    Value createValue(double data);

    /**
     * 从boolean到Value
     *
     * @param data boolean
     * @return Value
     */
    Value createValue(boolean data);

    /**
     * 从日期到Value
     *
     * @param data Calendar
     * @return Value
     */
    Value createValue(Calendar data);

    /**
     * 从流到Value
     *
     * @param stream InputStream
     * @return Value
     */
    Value createValue(InputStream stream);

    /**
     * 从结点到Value
     *
     * @param node Node
     * @return Value
     */
    Value createValue(Node node);

}
