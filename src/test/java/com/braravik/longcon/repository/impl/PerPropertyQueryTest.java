/*
 * Runs the same query checks over three implementations, chosen by the parameter. Each test builds
 * a fresh QueryFixture, so the five nodes and their values exist before every method. Where the
 * implementations differ, impl2 or the name picks the expected result or skips the method. Checks
 * that pass on all three pin down the shared rules: inclusive ranges, strict bounds on time, and
 * where missing values sort.
 */
package com.braravik.longcon.repository.impl;

import static com.braravik.longcon.repository.impl.QueryFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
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
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.dao.oracle2.QName;
import com.braravik.longcon.repository.property.BlobInputStream;

/**
 * J4 over per-property value tables, filled by Node.setProperty: QueryImpl2 and QueryImpl3 on H2
 * in Oracle mode, through SQLQueryCreator2 and SQLQueryCreator3 built after the oracle2 start,
 * and QuerySqlserverImpl on H2 in MSSQLServer mode, through the creator the SQL Server start
 * registers; also J3 and deleting over those starts. Left out here: the Oracle recursive
 * parent filters (CONNECT BY), sorts and the QueryImpl2 not-exist and refed filters joined with
 * (+), and the QueryImpl2 count. Data: {@link QueryFixture}.
 */
@RunWith(Parameterized.class)
public class PerPropertyQueryTest {
    /**
     * {0} labels each run by implementation name; the constructor receives the same string.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> queries() {
        return Arrays.asList(new Object[][] {{"QueryImpl2"}, {"QueryImpl3"},
            {"QuerySqlserverImpl"}});
    }

    private final String name;
    private final boolean impl2;
    private QueryFixture f;
    private ValueFactory values;

    public PerPropertyQueryTest(String name) {
        this.name = name;
        impl2 = name.equals("QueryImpl2");
    }

    @Before
    public void start() throws Exception {
        if (name.equals("QuerySqlserverImpl")) {
            f = new QueryFixture("sqlserver", Databases.sqlserver(), true);
        } else {
            f = new QueryFixture("oracle2", Databases.oracle(), true);
            if (impl2) {
                // Built after the fixture's init; the first check of filtersByValue shows the
                // query manager then hands out QueryImpl2, and with SQLQueryCreator3 a QueryImpl3.
                new SQLQueryCreator2().setRepository(f.repository);
            } else {
                new SQLQueryCreator3().setRepository(f.repository);
            }
        }
        values = f.repository.getValueFactory();
    }

    /**
     * Equal values of each type, a property of the referenced node, and the inheriting
     * definitions' nodes, which QueryImpl2 always includes.
     */
    @Test
    public void filtersByValue() {
        assertEquals(name, f.query().getClass().getSimpleName());
        Query q = f.query();
        q.filterByProperty("title", "alpha");
        assertEquals("[a, e]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("hits", 30L);
        // c is a news node, of the inheriting definition: nodes(false) drops it for the other two,
        // while QueryImpl2 still returns it.
        assertEquals(impl2 ? "[c]" : "[]", f.found(q.nodes(false)));
        q = f.query();
        q.filterByProperty("issued", values.createValue(date(2024, 6, 1, 10)));
        q.filterByProperty("top", false);
        assertEquals("[b]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("related", f.b);
        q.filterByProperty("top", true);
        assertEquals("[a]", f.found(q.nodes()));
        // The first reference to b that getReferences reports has a as its parent, the node
        // holding related.
        assertEquals(f.a.getID(), f.b.getReferences().next().getParent().getID());
        q = f.query();
        // A substring inside the value is enough: lph matches alpha.
        q.filterByKeywords("title", "lph");
        assertEquals("[a, e]", f.found(q.nodes()));
        if (!impl2) {
            q = f.query();
            // The dotted path follows related to b and compares b's title.
            q.filterByProperty("related.title", "beta");
            assertEquals("[a]", f.found(q.nodes()));
        }
    }

    /** Ranges, lower and upper bounds, all inclusive. */
    @Test
    public void filtersByRange() {
        Query q = f.query();
        // Both bounds are kept: 10 and 30 leave a and c in, whereas QueryTest expects the
        // shared-table implementations to drop the lower one.
        q.filterByProperty("hits", 10L, 30L);
        assertEquals("[a, b, c]", f.found(q.nodes()));
        q = f.query();
        q.filterByProperty("price", 1.0, 2.5);
        assertEquals("[a, b]", f.found(q.nodes()));
        q = f.query();
        // From midnight of b's day to noon of c's day: b at 10:00 is inside, and c at exactly
        // 12:00 is kept, so the upper date bound is inclusive.
        q.filterByFromValue("issued", values.createValue(date(2024, 6, 1, 0)));
        q.filterByToValue("issued", values.createValue(date(2024, 7, 1, 12)));
        assertEquals("[b, c]", f.found(q.nodes()));
    }

    /** Strict bounds, on numbers and on dates with their time. */
    @Test
    public void filtersGreaterAndLess() {
        Query q = f.query();
        // Strict: a at 10 and d at 40 equal the bounds and drop out.
        q.filterGreaterThan("hits", values.createValue(10L));
        q.filterLessThan("hits", values.createValue(40L));
        assertEquals("[b, c]", f.found(q.nodes()));
        q = f.query();
        // b sits exactly on the lower bound and is dropped, so the time is compared, not just the
        // day; c at 12:00 is below 13:00.
        q.filterGreaterThan("issued", values.createValue(date(2024, 6, 1, 10)));
        q.filterLessThan("issued", values.createValue(date(2024, 7, 1, 13)));
        assertEquals("[c]", f.found(q.nodes()));
        assertEquals("[c]", f.found(q.nodes()));
    }

    /** A differing value, any value, and (but QueryImpl2) dates outside a range. */
    @Test
    public void filtersByNotEqual() {
        Query q = f.query();
        // e has no hits and is left out here, whereas the same filter in QueryTest keeps e.
        q.filterByNotEqualValue("hits", values.createValue(10L));
        assertEquals("[b, c, d]", f.found(q.nodes()));
        q = f.query();
        // With null any title matches; d is the one node without a title.
        q.filterByNotEqualValue("title", null);
        assertEquals("[a, b, c, e]", f.found(q.nodes()));
        q = f.query();
        // The bounds are a's and b's own times and both count as inside; d and e, with no date,
        // drop out too, leaving c.
        q.filterByNotEqualProperty("issued", date(2024, 5, 6, 7), date(2024, 6, 1, 10));
        assertEquals("[c]", f.found(q.nodes()));
    }

    /** QueryImpl2: a date bound whose Value holds no date matches nothing, later filters still bind. */
    @Test
    public void filtersByBoundWithoutDate() {
        if (!impl2) {
            return;
        }
        // Every method of this proxy returns null, so getDate yields no date; a Value method with
        // a primitive return type would throw on that null instead.
        Value none = (Value) Proxy.newProxyInstance(Value.class.getClassLoader(),
                new Class<?>[] {Value.class}, (proxy, method, args) -> null);
        Query q = f.query();
        q.filterByFromValue("issued", none);
        q.filterByToValue("issued", none);
        q.filterGreaterThan("issued", none);
        q.filterLessThan("issued", none);
        q.filterByProperty("title", "alpha");
        // The title filter alone would give [a, e]; the empty result comes from the four dateless
        // bounds.
        assertEquals("[]", f.found(q.nodes()));
    }

    /** QueryImpl3 and QuerySqlserverImpl: no value, also through a null value, and refed. */
    @Test
    public void filtersByPropertyNotExistAndRefed() {
        if (impl2) {
            return;
        }
        Query q = f.query();
        // d and e lack issued, but e has a title, so only d passes both.
        q.filterByPropertyNotExist("issued");
        q.filterByProperty("title", (Value) null);
        assertEquals("[d]", f.found(q.nodes()));
        q = f.query();
        // The argument is the referenced node and the result its referrer, a; QueryTest passes the
        // referring node instead.
        q.filterByRefed("related", f.b.getID());
        assertEquals("[a]", f.found(q.nodes()));
    }

    /** QueryImpl2 matches the second, the others the day. */
    @Test
    public void filtersBySpecifiedDate() throws Exception {
        Calendar issued = date(2024, 5, 6, 7);
        issued.set(Calendar.MINUTE, 8);
        issued.set(Calendar.SECOND, 9);
        Query q = f.query();
        q.filterBySpecifiedDate("issued", issued.getTime());
        assertEquals("[a]", f.found(q.nodes()));
        q = f.query();
        q.filterBySpecifiedDate("issued", date(2024, 5, 6, 0).getTime());
        // Midnight of a's day: QueryImpl2 compares the exact time and misses a, the others match
        // the whole day.
        assertEquals(impl2 ? "[]" : "[a]", f.found(q.nodes()));
        // a value at midnight is on its day
        Databases.exec(f.ds, "insert into " + QName.encode(PropertyType.DATE, "issued")
                + " values ('" + f.d.getID() + "', timestamp '2024-05-07 00:00:00', 0)");
        q = f.query();
        q.filterBySpecifiedDate("issued", date(2024, 5, 7, 0).getTime());
        // The hand-inserted row for d, at the next midnight, matches for QueryImpl2 by exact time
        // and for the others by its day.
        assertEquals("[d]", f.found(q.nodes()));
        if (!impl2) {
            // and not on the day before
            q = f.query();
            // The previous day ends before that midnight, so d is not found alongside a.
            q.filterBySpecifiedDate("issued", date(2024, 5, 6, 0).getTime());
            assertEquals("[a]", f.found(q.nodes()));
        }
    }

    /** J3: a binary value streams from where the start keeps it (oracle2: its QName table). */
    @Test
    public void streamsBinaryValue() throws Exception {
        // On SQL Server the value goes through setProperty; the fixture's column list has no type
        // for code 2, so for oracle2 the test makes that table itself with one row for a.
        if (name.equals("QuerySqlserverImpl")) {
            f.a.setProperty("image", new String[] {"aGk="}, PropertyType.BINARY);
        } else {
            Databases.exec(f.ds, "create table " + QName.encode(2, "image") + " (NODE_ID varchar(64),"
                    + " \"VALUE\" blob, VINDEX int) as select '" + f.a.getID() + "', X'6869', 0");
        }
        // Index 0 picks the row with VINDEX 0; the try closes the stream.
        try (InputStream in = new BlobInputStream(f.repository, f.a.getID(), "image", 0)) {
            assertEquals('h', in.read());
        }
    }

    /** Deleting a node and its children leaves none of their values and no ACL rows. */
    @Test
    public void deletesValuesAndAcl() throws Exception {
        // a and its descendants d and e, as an SQL IN list.
        String ids = "('" + f.a.getID() + "','" + f.d.getID() + "','" + f.e.getID() + "')";
        Databases.exec(f.ds, "insert into node_authorization (principal_id, node_id, action)"
                + " values ('u', '" + f.a.getID() + "', 'read')");
        f.repository.delete(f.a);
        StringBuilder sql = new StringBuilder("select count(*) from node_authorization where node_id in " + ids);
        // Type codes and names as the fixture defines them, so each encodes to a table that set()
        // created.
        for (Object[] p : new Object[][] {{1, "title"}, {3, "hits"}, {4, "price"}, {5, "issued"},
            {6, "top"}, {9, "related"}}) {
            sql.append(" union all select count(*) from ").append(QName.encode((Integer) p[0],
                    (String) p[1])).append(" where node_id in ").append(ids);
        }
        try (Connection con = f.ds.getConnection();
                ResultSet rs = con.createStatement().executeQuery("select sum(c) from (" + sql + ") t (c)")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void filtersByParent() {
        Query q = f.query();
        // Without recursion only a's child d; e is d's child.
        q.filterByParent(f.a, false);
        assertEquals("[d]", f.found(q.nodes()));
        if (name.equals("QuerySqlserverImpl")) {
            q = f.query();
            q.filterByParent(f.a, true);
            assertEquals("[d, e]", f.found(q.nodes()));
        }
    }

    /** By a filtered number, by ordinal; the iterator pages, and counts (but QueryImpl2). */
    @Test
    public void sortsCountsAndPages() {
        Query q = f.query();
        // e has no hits and drops out; descending gives 40, 30, 20, 10.
        q.filterGreaterThan("hits", values.createValue(5L));
        q.sortByProperty("hits", false);
        NodeIterator<Node> nodes = q.nodes();
        // A fetch size of 2 spreads the four nodes over two pages, so the order must hold across
        // the page boundary.
        nodes.setFetchSize(2);
        assertEquals(Arrays.asList("d", "c", "b", "a"), f.ordered(nodes));
        q = f.query();
        q.filterByToValue("hits", values.createValue(30L));
        q.sortByOrdinal(true);
        nodes = q.nodes();
        nodes.setFetchSize(2);
        assertEquals(Arrays.asList("a", "b", "c"), f.ordered(nodes));
        if (!impl2) {
            // Read after iterating, the size still covers all three nodes.
            assertEquals(3, nodes.getSize());
        }
        q = f.query();
        q.sortByOrdinal(false);
        nodes = q.nodes();
        nodes.setFetchSize(2);
        // Descending ordinal is e, d, c, b, a; skipping three crosses the first page, then b and a
        // follow and the iterator ends.
        nodes.skip(3);
        assertEquals(f.b.getID(), nodes.nextNode().getID());
        assertEquals(f.a.getID(), nodes.nextNode().getID());
        assertFalse(nodes.hasNext());
    }

    /** QuerySqlserverImpl: sorts by two properties, a filter after a sort, nodes() twice. */
    @Test
    public void sortsWithOtherFilters() {
        if (!name.equals("QuerySqlserverImpl")) {
            return;
        }
        Query q = f.query();
        // Price descending puts b (2.5) before a (1.5); c, d and e have no price and come after,
        // by hits ascending, where e with none precedes c (30) and d (40).
        q.sortByProperty("price", false);
        q.sortByProperty("hits", true);
        assertEquals(Arrays.asList("b", "a", "e", "c", "d"), f.ordered(q.nodes()));
        q = f.query();
        // The filter comes after the sort and still applies: a at 10 drops out.
        q.sortByProperty("hits", false);
        q.filterGreaterThan("hits", values.createValue(15L));
        assertEquals(Arrays.asList("d", "c", "b"), f.ordered(q.nodes()));
        // A second nodes() call on the same query repeats the order.
        assertEquals(Arrays.asList("d", "c", "b"), f.ordered(q.nodes()));
    }
}
