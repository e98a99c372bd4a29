package com.braravik.longcon.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.ValueFormatException;

/**
 * Values read from strings by type, and the comparisons the queries make on them.
 */
public class ValueFactoryImplTest {

    @Test
    public void convertsAndCompares() {
        ValueFactory factory = new ValueFactoryImpl(null);
        assertEquals(5L, factory.createValue("5", PropertyType.LONG).getLong());
        assertEquals("2024-01-02 00:00:00",
                factory.createValue("2024-01-02", PropertyType.DATE).getString());
        assertEquals(PropertyType.PATH, factory.createValue("/a", PropertyType.PATH).getType());
        for (int type : new int[] {PropertyType.LONG, PropertyType.DATE, PropertyType.FIX}) {
            try {
                factory.createValue("x", type);
                fail("type " + type);
            } catch (ValueFormatException expected) {
                // not a value of that type
            }
        }
        assertTrue(factory.createValue(0L).equals(0));
        assertTrue(factory.createValue(0.0).equals(0.00));
        assertFalse(factory.createValue(1L).equals(0));
        assertTrue(factory.createValue("").equals(""));
        assertFalse(factory.createValue("a").equals(""));
        assertTrue(factory.createValue(2L).compareTo(factory.createValue(10L)) < 0);
        assertEquals(factory.createValue("x"), factory.createValue("x", PropertyType.STRING));
    }
}
