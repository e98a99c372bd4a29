package com.braravik.common.dao;

/**
 * A value to bind to a placeholder. The DAOs bind it with setObject, so the type code is kept
 * only as the caller's note.
 */
public class SQLParameter {

    private final int sqlType;
    private final Object value;

    public SQLParameter(int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
