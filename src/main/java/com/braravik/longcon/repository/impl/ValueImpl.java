/*
 * Holds one property value as a Java object, with a type code that records the kind of value it
 * was set as. Each setter stores the object and its type together. The getters convert between
 * kinds on demand: strings parse to numbers, dates and booleans, longs become dates as
 * milliseconds, and dates print in DATE_FORMAT. Failed conversions throw ValueFormatException.
 * Equality and ordering compare numerically, by date or by string form, depending on the held
 * object.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFormatException;
import com.braravik.longcon.repository.core.InternalValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A value of one of the property types. Numbers, booleans and dates are held as such, the
 * string types (string, name, path, reference, text) as strings, a reference as the identifier
 * of the node it refers to, and a binary value as a stream.
 */
public class ValueImpl implements InternalValue {

    /**
     * The form of a date as a string; a string holding only the date is read too.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Its ten-character length is the threshold getDate uses to choose between the two forms.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    private Repository repository;
    /**
     * Stays 0 until a setter or setType runs.
     */
    private int type;
    /**
     * One of Long, Double, Boolean, String, Calendar or InputStream; a reference is the node ID
     * string.
     */
    private Object value;

    /**
     * @param repository the repository a reference value refers into
     */
    ValueImpl(Repository repository) {
        this.repository = repository;
    }

    /**
     * Sets the type, for the string types that share one representation.
     */
    void setType(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setValue(long longValue) {
        set(PropertyType.LONG, longValue);
    }

    @Override
    public void setValue(double doubleValue) {
        set(PropertyType.DOUBLE, doubleValue);
    }

    @Override
    public void setValue(boolean booleanValue) {
        set(PropertyType.BOOLEAN, booleanValue);
    }

    @Override
    public void setValue(InputStream inputStream) {
        set(PropertyType.BINARY, inputStream);
    }

    @Override
    public void setValue(String stringValue) {
        set(PropertyType.STRING, stringValue);
    }

    @Override
    public void setValue(Calendar dateValue) {
        set(PropertyType.DATE, dateValue);
    }

    /**
     * Only the node's ID is kept, and getReference looks it up again through the repository.
     */
    @Override
    public void setValue(Node referenceValue) {
        set(PropertyType.REFERENCE, referenceValue.getID());
    }

    @Override
    public void setValue(Value source) {
        // Non-string kinds go through the typed setters; every other type keeps the source's type
        // code with its string form, so a NAME stays a NAME.
        switch (source.getType()) {
        case PropertyType.LONG:
            setValue(source.getLong());
            break;
        case PropertyType.DOUBLE:
            setValue(source.getDouble());
            break;
        case PropertyType.BOOLEAN:
            setValue(source.getBoolean());
            break;
        case PropertyType.DATE:
            setValue(source.getDate());
            break;
        case PropertyType.BINARY:
            // The stream returned by the source is stored as is, not read.
            setValue(source.getStream());
            break;
        default:
            set(source.getType(), source.getString());
        }
    }

    private void set(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String getString() {
        // Seconds precision in the default time zone, so the milliseconds of the date are not part
        // of the string.
        if (value instanceof Calendar) {
            return new SimpleDateFormat(DATE_FORMAT).format(((Calendar) value).getTime());
        }
        if (value instanceof InputStream) {
            throw new ValueFormatException("A binary value has no string form.");
        }
        // Numbers print through toString, so a LONG 42 gives "42" and a DOUBLE 2 gives "2.0".
        return value == null ? null : value.toString();
    }

    @Override
    public InputStream getStream() {
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        // Any other kind is streamed as the UTF-8 bytes of its string form.
        return new ByteArrayInputStream(getString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean getBoolean() {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        throw new ValueFormatException("Not a boolean: " + value);
    }

    @Override
    public Calendar getDate() {
        if (value instanceof Calendar) {
            return (Calendar) value;
        }
        Calendar calendar = Calendar.getInstance();
        // A long is taken as milliseconds since the epoch, the reverse of getLong on a date.
        if (value instanceof Long) {
            calendar.setTimeInMillis(((Long) value).longValue());
            return calendar;
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing.
                calendar.setTime(new SimpleDateFormat(text.length() > DAY_FORMAT.length()
                        ? DATE_FORMAT : DAY_FORMAT).parse(text));
                return calendar;
            } catch (ParseException e) {
                // not a date
            }
        }
        throw new ValueFormatException("Not a date: " + value);
    }

    @Override
    public long getLong() {
        if (value instanceof Number) {
            // A double is truncated toward zero, so 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        try {
            // A held Boolean fails the cast, and null fails parseLong; both are RuntimeExceptions
            // and become ValueFormatException.
            return Long.parseLong((String) value);
        } catch (RuntimeException e) {
            throw new ValueFormatException("Not a long: " + value);
        }
    }

    @Override
    public double getDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // A Calendar or Boolean fails the cast and null fails the parse, all reported as
            // ValueFormatException.
            return Double.parseDouble((String) value);
        } catch (RuntimeException e) {
            throw new ValueFormatException("Not a double: " + value);
        }
    }

    @Override
    public Node getReference() {
        // Tested by type, not content: a STRING value holding a node ID is not a reference.
        if (type != PropertyType.REFERENCE) {
            throw new ValueFormatException("Not a reference: " + value);
        }
        return repository.getNode((String) value);
    }

    /**
     * Orders values by number, date, or else by string.
     */
    @Override
    public int compareTo(Object o) {
        // The argument must be a Value, or the cast throws ClassCastException.
        Value other = (Value) o;
        if (value instanceof Number) {
            // Compared as doubles, so a LONG 5 is less than a string value "7", which the other
            // side's getDouble parses.
            return Double.compare(getDouble(), other.getDouble());
        }
        if (value instanceof Calendar) {
            return getDate().compareTo(other.getDate());
        }
        // A binary value has no string form, so comparing it throws ValueFormatException.
        return getString().compareTo(other.getString());
    }

    /**
     * Equal to a value of the same type and content, to a string equal to the string form, and
     * to a number of the same size: the queries test <code>value.equals("")</code> and
     * <code>value.equals(0)</code>.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Value) {
            // The types must match first, so a LONG 2 does not equal a DOUBLE 2.0 even though
            // compareTo gives 0.
            return ((Value) o).getType() == type && compareTo(o) == 0;
        }
        if (o instanceof Number) {
            // Compared as doubles, so a LONG 0 equals the Integer that value.equals(0) boxes.
            return value instanceof Number
                    && ((Number) value).doubleValue() == ((Number) o).doubleValue();
        }
        // A binary value never equals a string, and the test avoids calling getString on it.
        return o instanceof String && !(value instanceof InputStream) && o.equals(getString());
    }

    @Override
    public int hashCode() {
        // Taken from the held object, 0 when none is held.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        // Binary values print as a fixed word rather than throwing as getString does.
        return value instanceof InputStream ? "binary" : getString();
    }
}
