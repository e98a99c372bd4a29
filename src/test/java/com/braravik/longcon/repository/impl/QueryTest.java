/*
 * Runs query checks like those of PerPropertyQueryTest over the shared value tables, once per DAO
 * given by the parameter. Each test gets a fresh QueryFixture with perProperty false, so no
 * per-property tables are made. The mysql flag picks the expected result wherever QueryMysqlImpl
 * and QueryImpl differ, and skips QueryImpl's recursive parent and property-sort checks. Set
 * beside PerPropertyQueryTest, it shows where the implementations disagree on bounds, missing
 * values and refed.
 */
package com.braravik.longcon.repository.impl;

import static com.braravik.longcon.repository.impl.QueryFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFactory;

/**
 * J4 over the shared value tables: the MySQL start registers the creator of QueryMysqlImpl (run
 * on MariaDB), the Oracle start that of QueryImpl (run on H2 in Oracle mode, but for its CONNECT
 * BY and (+) paths). Data: {@link QueryFixture}.
 */
@RunWith(Parameterized.class)
public class QueryTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> dialects() {
        return Arrays.asList(new Object[][] {{"mysql"}, {"oracle"}});
    }

    private final boolean mysql;
    private QueryFixture f;
    private ValueFactory values;

    public QueryTest(String dialect) {
        mysql = dialect.equals("mysql");
    }

    @Before
    public void start() throws Exception {
        f = mysql ? new QueryFixture("mysql", Databases.mysql(), false)
                : new QueryFixture("oracle", Databases.oracle(), false);
        values = f.repository.getValueFactory();
    }

    /** Equal values of each type; nodes(false) leaves out the nodes of inheriting definitions. */
    @Test
    public void filtersByValue() {
        // The DAO chosen decides which class the query manager hands out.
        assertEquals(mysql ? QueryMysqlImpl.class : QueryImpl.class, f.query().getClass());
        Query q = f.query();
        q.filterByProperty("title", "alpha");
        assertEquals("[a, e]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("hits", 30L);
        // c, a news node, is found by nodes() and dropped by nodes(false) just below.
        assertEquals("[c]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("hits", 30L);
        assertEquals("[]", f.found(q.nodes(false)));
        q = f.query();
        q.filterByProperty("issued", values.createValue(date(2024, 6, 1, 10)));
        q.filterByProperty("top", false);
        assertEquals("[b]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("related", f.b);
        q.filterByProperty("top", true);
        assertEquals("[a]", f.found(q.nodes()));
        q = f.query();
        q.filterByKeywords("title", "lph");
        assertEquals("[a, e]", f.found(q.nodes()));
    }

    /** Number ranges exclude their lower bound and include the upper one. */
    @Test
    public void filtersByRange() {
        Query q = f.query();
        q.filterByProperty("hits", 10L, 30L);
        assertEquals("[b, c]", f.found(q.nodes()));
        q = f.query();
        // Neither 1.5 nor 2.5 lies on the lower bound, so its exclusion does not show here.
        q.filterByProperty("price", 1.0, 2.5);
        assertEquals("[a, b]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("issued", date(2024, 5, 6, 7), date(2024, 6, 1, 10));
        // QueryImpl includes the lower date and excludes the upper one
        assertEquals(mysql ? "[a, b]" : "[a]", f.found(q.nodes()));
        q = f.query();
        // Separate from and to bounds differ from the range: 20 is kept, so both are inclusive.
        q.filterByFromValue("hits", values.createValue(20L));
        q.filterByToValue("hits", values.createValue(30L));
        assertEquals("[b, c]", f.found(q.nodes()));
        q = f.query();
        // Both bounds at midnight of b's day still find b at 10:00, so a date to-bound covers the
        // whole day.
        q.filterByFromValue("issued", values.createValue(date(2024, 6, 1, 0)));
        q.filterByToValue("issued", values.createValue(date(2024, 6, 1, 0)));
        assertEquals("[b]", f.found(q.nodes()));
    }

    /** Strict bounds, on numbers and on dates with their time. */
    @Test
    public void filtersGreaterAndLess() {
        Query q = f.query();
        q.filterGreaterThan("hits", values.createValue(10L));
        q.filterLessThan("hits", values.createValue(40L));
        assertEquals("[b, c]", f.found(q.nodes()));
        q = f.query();
        // a's price equals the bound and drops out.
        q.filterGreaterThan("price", values.createValue(1.5));
        assertEquals("[b]", f.found(q.nodes()));
        q = f.query();
        q.filterGreaterThan("issued", values.createValue(date(2024, 6, 1, 10)));
        q.filterLessThan("issued", values.createValue(date(2024, 7, 1, 13)));
        assertEquals("[c]", f.found(q.nodes()));
    }

    /** A differing value or none; dates outside a range. */
    @Test
    public void filtersByNotEqual() {
        Query q = f.query();
        q.filterByNotEqualValue("hits", values.createValue(10L));
        // e has no hits and still counts as differing, unlike in PerPropertyQueryTest.
        assertEquals("[b, c, d, e]", f.found(q.nodes()));
        q = f.query();
        q.filterByNotEqualValue("title", values.createValue("alpha"));
        // Only a has a related value, and the title filter already drops a and e; d, without a
        // title, is where the two implementations part.
        q.filterByNotEqualValue("related", values.createValue(f.b));
        // QueryImpl wants a differing string, QueryMysqlImpl no equal one
        assertEquals(mysql ? "[b, c, d]" : "[b, c]", f.found(q.nodes()));
        q = f.query();
        q.filterByNotEqualProperty("issued", date(2024, 5, 6, 7), date(2024, 6, 1, 10));
        assertEquals("[c]", f.found(q.nodes()));
    }

    /**
     * A date value holding no date adds no bound and is no value to (not) equal; QueryImpl's
     * equality with zero also takes the nodes without a number.
     */
    @Test
    public void filtersByDateWithoutDateAndZero() {
        // getDate reports no date, and the value was also set from a null Calendar.
        ValueImpl none = new ValueImpl(f.repository) {
            @Override
            public Calendar getDate() {
                return null;
            }
        };
        none.setValue((Calendar) null);
        Query q = f.query();
        q.filterByFromValue("issued", none);
        q.filterGreaterThan("issued", none);
        q.filterLessThan("issued", none);
        q.filterByNotEqualValue("issued", none);
        q.filterByProperty("title", "alpha");
        // The result is that of the title filter alone: the four dateless filters add nothing.
        assertEquals("[a, e]", f.found(q.nodes()));
        q = f.query();
        if (mysql) {
            ((QueryMysqlImpl) q).filterByEqualValue("issued", none);
        } else {
            ((QueryImpl) q).filterByEqualValue("issued", none);
        }
        // Equality with a dateless value matches nothing, not the nodes without a date.
        assertEquals("[]", f.found(q.nodes()));
        if (!mysql) {
            q = f.query();
            ((QueryImpl) q).filterByEqualValue("price", values.createValue(0.0));
            // a and b have prices 1.5 and 2.5; c, d and e have none and match zero.
            assertEquals("[c, d, e]", f.found(q.nodes()));
        }
    }

    /** Nodes without a value of a property. */
    @Test
    public void filtersByPropertyNotExist() {
        Query q = f.query();
        q.filterByPropertyNotExist("price");
        assertEquals("[c, d, e]", f.found(q.nodes()));
        q = f.query();
        q.filterByPropertyNotExist("issued");
        q.filterByPropertyNotExist("title");
        // d is the only node lacking both; e has a title, and a, b and c have dates.
        assertEquals("[d]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("hits", (Value) null);
        // A null value asks for nodes without hits: e is the only one.
        assertEquals("[e]", f.found(q.nodes()));
    }

    /** Any time of a day. */
    @Test
    public void filtersBySpecifiedDate() {
        Query q = f.query();
        q.filterBySpecifiedDate("issued", date(2024, 5, 6, 0).getTime());
        // a's value is at 07:08:09 of that day and is found by the midnight of the same day.
        assertEquals("[a]", f.found(q.nodes()));
    }

    /**
     * Children, and with recursion all descendants (slip 11: the DAO factory is opened);
     * QueryImpl's recursion is CONNECT BY.
     */
    @Test
    public void filtersByParent() {
        Query q = f.query();
        q.filterByParent(f.a, false);
        assertEquals("[d]", f.found(q.nodes()));
        if (!mysql) {
            return;
        }
        q = f.query();
        q.filterByParent(f.a, true);
        assertEquals("[d, e]", f.found(q.nodes()));
        q = f.query();
        // Recursion from the root reaches both the top-level a and the deeper e.
        q.filterByParent(f.repository.getRootNode(), true);
        q.filterByProperty("title", "alpha");
        assertEquals("[a, e]", f.found(q.nodes()));
    }

    /** The nodes a node references through a property. */
    @Test
    public void filtersByRefed() {
        Query q = f.query();
        // The argument is the referring node and the result what its related points to, the
        // reverse of PerPropertyQueryTest.
        q.filterByRefed("related", f.a.getID());
        assertEquals("[b]", f.found(q.nodes()));
    }

    /**
     * By ordinal, newest first by default, and on MySQL by a property's value (nodes without one
     * left out); QueryImpl joins the value with (+).
     */
    @Test
    public void sorts() {
        Query q = f.query();
        q.sortByOrdinal(true);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), f.ordered(q.nodes()));
        // With no sort at all the order is descending ordinal.
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), f.ordered(f.query().nodes()));
        if (!mysql) {
            return;
        }
        q = f.query();
        q.sortByProperty("hits", false);
        // e has no hits and is left out of the sorted result.
        assertEquals(Arrays.asList("d", "c", "b", "a"), f.ordered(q.nodes()));
        q = f.query();
        q.filterGreaterThan("hits", values.createValue(5L));
        q.sortByProperty("title", false);
        q.filterByNotEqualValue("title", values.createValue("beta"));
        // b drops by its title and d, with no title, is left out by the title sort; descending
        // title puts gamma before alpha, and the filter added after the sort still applies.
        assertEquals(Arrays.asList("c", "a"), f.ordered(q.nodes()));
        q = f.query();
        q.sortByProperty("issued", true);
        // Only a, b and c have a date; ascending follows their times.
        assertEquals(Arrays.asList("a", "b", "c"), f.ordered(q.nodes()));
    }

    /** The iterator counts all the nodes found and reads them a page at a time. */
    @Test
    public void countsAndPages() {
        Query q = f.query();
        q.filterByPropertyNotExist("price");
        q.sortByOrdinal(true);
        NodeIterator<Node> nodes = q.nodes();
        // Before any read, getSize already counts the three price-less nodes.
        assertEquals(3, nodes.getSize());
        nodes.setFetchSize(2);
        assertEquals(Arrays.asList("c", "d", "e"), f.ordered(nodes));
        nodes = f.query().nodes();
        nodes.setFetchSize(2);
        // With no sort the order is e, d, c, b, a; skipping three across a page of two leaves b,
        // then a.
        nodes.skip(3);
        assertEquals(f.b.getID(), nodes.nextNode().getID());
        assertEquals(f.a.getID(), nodes.nextNode().getID());
        assertFalse(nodes.hasNext());
        // After paging, the size still counts all five nodes.
        assertEquals(5, nodes.getSize());
    }
}
