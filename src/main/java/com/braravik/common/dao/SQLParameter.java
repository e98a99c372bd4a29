/*
 * Holds one bind value; the type code is not stored, and getValue turns only exact java.util.Date
 * objects into a Timestamp.
 */
package com.braravik.common.dao;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A value to bind to a placeholder. The DAOs bind it with setObject, so the type code is only the
 * caller's note; a plain java.util.Date is handed out as a Timestamp, which every driver takes.
 */
public class SQLParameter {

    private final Object value;

    public SQLParameter(int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        // java.sql.Date and Timestamp are subclasses, so they fail the exact class test and pass
        // through unchanged.
        if (value != null && value.getClass() == Date.class) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
