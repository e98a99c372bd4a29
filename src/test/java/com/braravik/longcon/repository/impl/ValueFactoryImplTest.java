/*
 * Checks value creation without a database: malformed strings must throw ValueFormatException, and
 * equals must treat zero and the empty string the way the query code relies on.
 */
package com.braravik.longcon.repository.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.ValueFormatException;

/**
 * The rules of the repository's values that the other tests do not reach: a string that is no
 * value of its type fails as the API declares, and the blank tests of the queries
 * (<code>value.equals("")</code>, <code>value.equals(0)</code>).
 */
public class ValueFactoryImplTest {

    @Test
    public void rejectsBadFormsAndMatchesQueryBlanks() {
        // The repository is neither wired nor initialized, so the value factory works without a
        // data source.
        ValueFactory factory = new RepositoryImpl().getValueFactory();
        // Each listed type must reject "x". If createValue returns normally, fail() marks the test
        // as failed for that type.
        for (int type : new int[] {PropertyType.LONG, PropertyType.DATE, PropertyType.FIX}) {
            try {
                factory.createValue("x", type);
                fail("type " + type);
            } catch (ValueFormatException expected) {
                // not a value of that type
            }
        }
        // A long value must equal the boxed Integer 0, even though Long.equals would reject an
        // Integer.
        assertTrue(factory.createValue(0L).equals(0));
        assertFalse(factory.createValue(1L).equals(0));
        // An empty string value equals "" and a non-empty one does not.
        assertTrue(factory.createValue("").equals(""));
        assertFalse(factory.createValue("a").equals(""));
    }
}
