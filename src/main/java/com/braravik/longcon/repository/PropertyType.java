/*
 * Maps property type codes to their names and back; the two conversions are inverse for the twelve
 * defined codes, from UNDEFINED (-1) through TEXT (10), and any other code or name fails with
 * IllegalArgumentException.
 */
package com.braravik.longcon.repository;

/**
 * 这个类用来描述属性的特征
 *
 */
public class PropertyType {

    /**
     * Type codes 1 to 10 are the data types, while FIX (0) and UNDEFINED (-1) below lie outside
     * that run.
     */
    public static final int STRING = 1;

    public static final int BINARY = 2;

    public static final int LONG = 3;

    public static final int DOUBLE = 4;

    public static final int DATE = 5;

    public static final int BOOLEAN = 6;

    public static final int NAME = 7;

    public static final int PATH = 8;

    public static final int REFERENCE = 9;

    public static final int TEXT = 10;

    /**
     * fix type
     */
    public static final int FIX = 0;
    /**
     * the undefined type
     */
    public static final int UNDEFINED = -1;

    /**
     * Names returned by nameFromValue and accepted by valueFromName; all are capitalized except
     * the undefined one.
     */
    public static final String TYPENAME_STRING = "String";

    public static final String TYPENAME_BINARY = "Binary";

    public static final String TYPENAME_LONG = "Long";

    public static final String TYPENAME_DOUBLE = "Double";

    public static final String TYPENAME_DATE = "Date";

    public static final String TYPENAME_BOOLEAN = "Boolean";

    public static final String TYPENAME_NAME = "Name";

    public static final String TYPENAME_PATH = "Path";

    public static final String TYPENAME_REFERENCE = "Reference";

    public static final String TYPENAME_TEXT = "Text";

    public static final String TYPENAME_FIX = "Fix";

    public static final String TYPENAME_UNDEFINED = "undefined";

    /**
     * Private constructor: the class only holds constants and static conversions, so it cannot be
     * instantiated from outside.
     */
    private PropertyType() {
    }

    /**
     * 类型表示符号的反解析
     *
     * @param type
     * @return
     */
    public static String nameFromValue(int type) {
        // Example: nameFromValue(3) returns "Long", and valueFromName("Long") returns 3 again.
        switch (type) {
            case STRING:
                return PropertyType.TYPENAME_STRING;
            case BINARY:
                return PropertyType.TYPENAME_BINARY;
            case LONG:
                return PropertyType.TYPENAME_LONG;
            case DOUBLE:
                return PropertyType.TYPENAME_DOUBLE;
            case DATE:
                return PropertyType.TYPENAME_DATE;
            case BOOLEAN:
                return PropertyType.TYPENAME_BOOLEAN;
            case NAME:
                return PropertyType.TYPENAME_NAME;
            case PATH:
                return PropertyType.TYPENAME_PATH;
            case REFERENCE:
                return PropertyType.TYPENAME_REFERENCE;
            case TEXT:
                return PropertyType.TYPENAME_TEXT;
            case FIX:
                return PropertyType.TYPENAME_FIX;
            case UNDEFINED:
                return PropertyType.TYPENAME_UNDEFINED;
        }
        // Reached only for codes without a case, such as 11 or -2; there is no default label, so
        // the switch falls through to this throw.
        throw new IllegalArgumentException("unknown type: " + type);
    }

    /**
     * 类型表示符号的解析
     *
     * @param name
     * @return
     */
    public static int valueFromName(String name) {
        // Matching is exact and case-sensitive through String.equals, so "string" is rejected, and
        // a null name throws NullPointerException at this first comparison; the tests run in a
        // different order from the constants, but each name appears once, so the result does not
        // depend on that order.
        if (name.equals(PropertyType.TYPENAME_STRING))
            return STRING;
        else if (name.equals(PropertyType.TYPENAME_BINARY))
            return BINARY;
        else if (name.equals(PropertyType.TYPENAME_BOOLEAN))
            return BOOLEAN;
        else if (name.equals(PropertyType.TYPENAME_LONG))
            return LONG;
        else if (name.equals(PropertyType.TYPENAME_DOUBLE))
            return DOUBLE;
        else if (name.equals(PropertyType.TYPENAME_DATE))
            return DATE;
        else if (name.equals(PropertyType.TYPENAME_NAME))
            return NAME;
        else if (name.equals(PropertyType.TYPENAME_PATH))
            return PATH;
        else if (name.equals(PropertyType.TYPENAME_REFERENCE))
            return REFERENCE;
        else if (name.equals(PropertyType.TYPENAME_TEXT))
            return TEXT;
        else if (name.equals(PropertyType.TYPENAME_FIX))
            return FIX;
        else if (name.equals(PropertyType.TYPENAME_UNDEFINED))
            return UNDEFINED;
        // Any name not equal to one of the twelve TYPENAME constants ends here.
        throw new IllegalArgumentException("unknown type: " + name);
    }

}
