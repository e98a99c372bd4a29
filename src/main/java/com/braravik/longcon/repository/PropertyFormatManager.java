/*
 * Holds one shared format manager that a subclass registers by constructing itself; the int
 * overloads map type codes to names through PropertyType.nameFromValue and delegate to the string
 * forms.
 */
package com.braravik.longcon.repository;

import java.util.Enumeration;

public abstract class PropertyFormatManager {

    public static PropertyFormatManager instance = null;

    /**
     * Throws until some subclass has been constructed; the last one built replaces any earlier
     * one.
     */
    public static PropertyFormatManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("Property format uninitialized!");
        return instance;
    }

    protected PropertyFormatManager() {
        instance = this;
    }

    public abstract Enumeration getExpressions(String propertyType);

    public abstract String getExample(String propertyType, String expression);

    public Enumeration getExpressions(int propertyType) {
        return getExpressions(PropertyType.nameFromValue(propertyType));
    }

    public String getExample(int propertyType, String expression) {
        return getExample(PropertyType.nameFromValue(propertyType), expression);
    }
}
