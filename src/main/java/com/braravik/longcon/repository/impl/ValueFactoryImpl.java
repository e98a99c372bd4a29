/*
 * Builds ValueImpl objects that all share the repository given at construction. Each native
 * overload stores its Java value and its matching property type. createValue(String, int) parses
 * the string form for the requested type: string types stay text, binary is Base64-decoded, and
 * numbers, dates and booleans are parsed through a temporary string value's getters. The Object
 * overload reduces nodes and values to strings first.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFormatException;
import com.braravik.longcon.repository.core.InternalValueFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Calendar;

/**
 * Makes the values of a repository.
 */
public class ValueFactoryImpl implements InternalValueFactory {

    /**
     * Handed to every value, so reference values can later look their node up.
     */
    private Repository repository;

    ValueFactoryImpl(Repository repository) {
        this.repository = repository;
    }

    private ValueImpl newValue() {
        return new ValueImpl(repository);
    }

    @Override
    public Value createValue(String data) {
        ValueImpl value = newValue();
        value.setValue(data);
        return value;
    }

    /**
     * Reads a value of a type from its string form; a binary value from its Base64 form, the
     * form the node XML export writes.
     */
    @Override
    public Value createValue(String data, int type) {
        ValueImpl value = newValue();
        // For the string types setValue marks the value STRING, and setType must follow it to put
        // back the requested type; the reverse order would leave STRING.
        switch (type) {
        case PropertyType.STRING:
        case PropertyType.NAME:
        case PropertyType.PATH:
        case PropertyType.REFERENCE:
        case PropertyType.TEXT:
            value.setValue(data);
            value.setType(type);
            return value;
        case PropertyType.BINARY:
            try {
                // The MIME decoder skips line breaks in wrapped Base64; bad padding or null data
                // raises a RuntimeException that becomes a ValueFormatException.
                value.setValue(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
            } catch (RuntimeException e) {
                throw new ValueFormatException("Not a Base64 value: " + data);
            }
            return value;
        case PropertyType.LONG:
            // Parsed by a temporary string value's getLong, so "42" gives a LONG 42 while "4.2"
            // throws ValueFormatException.
            return createValue(createValue(data).getLong());
        case PropertyType.DOUBLE:
            return createValue(createValue(data).getDouble());
        case PropertyType.DATE:
            // A string longer than ten characters is read with the full date-time form, otherwise
            // as a date only.
            return createValue(createValue(data).getDate());
        case PropertyType.BOOLEAN:
            // Boolean.parseBoolean never fails: "TRUE" gives true and any other text, "yes"
            // included, gives false.
            return createValue(createValue(data).getBoolean());
        default:
            throw new ValueFormatException("No value of type " + type);
        }
    }

    /**
     * Reads a value of a type from the string form of a value, of a node (its identifier) or of
     * any other object.
     */
    @Override
    public Value createValue(Object data, int type) {
        // A node is taken by its ID, so with the REFERENCE type this yields a reference to that
        // node.
        if (data instanceof Node) {
            return createValue(((Node) data).getID(), type);
        }
        // A null Object becomes the string "null" through String.valueOf, which is then parsed for
        // the type.
        return createValue(data instanceof Value ? ((Value) data).getString()
                : String.valueOf(data), type);
    }

    @Override
    public Value createValue(long data) {
        ValueImpl value = newValue();
        value.setValue(data);
        return value;
    }

    @Override
    public Value createValue(double data) {
        ValueImpl value = newValue();
        value.setValue(data);
        return value;
    }

    @Override
    public Value createValue(boolean data) {
        ValueImpl value = newValue();
        value.setValue(data);
        return value;
    }

    @Override
    public Value createValue(Calendar data) {
        ValueImpl value = newValue();
        value.setValue(data);
        return value;
    }

    @Override
    public Value createValue(InputStream stream) {
        ValueImpl value = newValue();
        value.setValue(stream);
        return value;
    }

    @Override
    public Value createValue(Node node) {
        ValueImpl value = newValue();
        value.setValue(node);
        return value;
    }
}
