/*
 * For each value type the Oracle test gets the DAO through dao, which also checks the mapping
 * resolved to the expected class. It inserts two values for c1.p out of index order and one each
 * for c1.q and c2.p, checks that load returns c1.p by index, then hands count and delete methods
 * to deletes. Rows build up per type in one database: each section clears c1 but leaves c2.p
 * behind. The three small interfaces let deletes take lambdas and method references for any value
 * type. The MySQL and oracle2 tests only check ordering, plus blob length for MySQL.
 */
package com.braravik.longcon.repository.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.dao.oracle.OracleBlobValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleBlobValueLoaderDao;
import com.braravik.longcon.repository.dao.oracle.OracleBooleanValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleClobValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleDateValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleDoubleValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleLongValueDao;
import com.braravik.longcon.repository.dao.oracle.OraclePathValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleReferenceValueDao;
import com.braravik.longcon.repository.dao.oracle.OracleStringValueDao;
import com.braravik.longcon.repository.dao.oracle2.QName;

/**
 * The value DAOs of the Oracle mapping (the bases, through the empty Oracle subclasses) store,
 * load in index order and delete each value type in the shared value tables; the MySQL ones and
 * the per-property boolean one load in index order.
 */
public class ValueDaoTest {

    /**
     * Values stored for one node and property. It is load(...).length for most types and
     * blobs.count for blobs.
     */
    interface Count {
        int of(String node, String property) throws SQLException;
    }

    interface DeleteProperty {
        void delete(String node, String property) throws SQLException;
    }

    interface DeleteNode {
        void delete(String node) throws SQLException;
    }

    @Test
    public void oracle() throws Exception {
        DataSource ds = Databases.oracle();
        // c1 and c2 are children of root; getSum below relies on this tree.
        Databases.exec(ds, "insert into NODE (PKID, ORDERNO, NAME) values ('root', 0, 'root')");
        Databases.exec(ds, "insert into NODE (PKID, PARENT_ID, ORDERNO, NAME) values ('c1', 'root', 1, 'c1')");
        Databases.exec(ds, "insert into NODE (PKID, PARENT_ID, ORDERNO, NAME) values ('c2', 'root', 2, 'c2')");
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.repository.oracle");
        JdbcDaoFactory factory = new JdbcDaoFactory(ds, provider);
        factory.open();
        try {
            LongValueDao longs = dao(factory, LongValueDao.class, OracleLongValueDao.class);
            // Index 1 goes in before index 0, so load must order by index, not by insertion.
            longs.insert("c1", "p", 1, 4L);
            longs.insert("c1", "p", 0, 3L);
            longs.insert("c1", "q", 0, 7L);
            longs.insert("c2", "p", 0, 5L);
            assertArrayEquals(new long[] {3, 4}, longs.load("c1", "p"));
            // Sums p over root's children: c1's 4 + 3 plus c2's 5 gives 12, and c1.q's 7 is
            // excluded. c1 has no children, so its sum is 0.
            assertEquals(12, longs.getSum("p", "root"));
            assertEquals(0, longs.getSum("p", "c1"));
            // The two delete references bind to the (node, property) and (node) overloads through
            // DeleteProperty and DeleteNode.
            deletes((n, p) -> longs.load(n, p).length, longs::delete, longs::delete);

            DoubleValueDao doubles = dao(factory, DoubleValueDao.class, OracleDoubleValueDao.class);
            doubles.insert("c1", "p", 1, 2.5);
            doubles.insert("c1", "p", 0, -1.25);
            doubles.insert("c1", "q", 0, 0);
            doubles.insert("c2", "p", 0, 1);
            // The delta of 0 demands exact equality; 2.5 and -1.25 are exact in binary floating
            // point.
            assertArrayEquals(new double[] {-1.25, 2.5}, doubles.load("c1", "p"), 0);
            deletes((n, p) -> doubles.load(n, p).length, doubles::delete, doubles::delete);

            StringValueDao strings = dao(factory, StringValueDao.class, OracleStringValueDao.class);
            strings.insert("c1", "p", 1, "b");
            strings.insert("c1", "p", 0, "a");
            strings.insert("c1", "q", 0, "q");
            strings.insert("c2", "p", 0, "p");
            assertEquals(Arrays.asList("a", "b"), Arrays.asList(strings.load("c1", "p")));
            deletes((n, p) -> strings.load(n, p).length, strings::delete, strings::delete);

            ClobValueDao clobs = dao(factory, ClobValueDao.class, OracleClobValueDao.class);
            // A 5000-character value next to a short one checks that long text loads intact and
            // still in index order.
            char[] chars = new char[5000];
            Arrays.fill(chars, 'x');
            String text = new String(chars);
            clobs.insert("c1", "p", 1, "short");
            clobs.insert("c1", "p", 0, text);
            clobs.insert("c1", "q", 0, "q");
            clobs.insert("c2", "p", 0, "p");
            assertEquals(Arrays.asList(text, "short"), Arrays.asList(clobs.load("c1", "p")));
            deletes((n, p) -> clobs.load(n, p).length, clobs::delete, clobs::delete);

            PathValueDao paths = dao(factory, PathValueDao.class, OraclePathValueDao.class);
            paths.insert("c1", "p", 1, "/a/b");
            paths.insert("c1", "p", 0, "/a");
            paths.insert("c1", "q", 0, "/q");
            paths.insert("c2", "p", 0, "/p");
            assertEquals(Arrays.asList("/a", "/a/b"), Arrays.asList(paths.load("c1", "p")));
            deletes((n, p) -> paths.load(n, p).length, paths::delete, paths::delete);

            ReferenceValueDao references = dao(factory, ReferenceValueDao.class, OracleReferenceValueDao.class);
            references.insert("c1", "p", 1, "c2");
            references.insert("c1", "p", 0, "root");
            references.insert("c1", "q", 0, "c1");
            references.insert("c2", "p", 0, "c1");
            // The order follows the index, so root (index 0) comes before c2.
            assertEquals(Arrays.asList("root", "c2"), Arrays.asList(references.load("c1", "p")));
            deletes((n, p) -> references.load(n, p).length, references::delete, references::delete);

            BooleanValueDao booleans = dao(factory, BooleanValueDao.class, OracleBooleanValueDao.class);
            booleans.insert("c1", "p", 1, false);
            booleans.insert("c1", "p", 0, true);
            booleans.insert("c1", "q", 0, true);
            booleans.insert("c2", "p", 0, true);
            assertArrayEquals(new boolean[] {true, false}, booleans.load("c1", "p"));
            deletes((n, p) -> booleans.load(n, p).length, booleans::delete, booleans::delete);

            DateValueDao dates = dao(factory, DateValueDao.class, OracleDateValueDao.class);
            // Only the index-0 value is compared, as epoch milliseconds.
            Date date = new Date(1234567890123L);
            dates.insert("c1", "p", 1, new Date(0));
            dates.insert("c1", "p", 0, date);
            dates.insert("c1", "q", 0, date);
            dates.insert("c2", "p", 0, date);
            assertEquals(date.getTime(), dates.load("c1", "p")[0].getTime());
            deletes((n, p) -> dates.load(n, p).length, dates::delete, dates::delete);

            BlobValueDao blobs = dao(factory, BlobValueDao.class, OracleBlobValueDao.class);
            // insert creates the row at an index and insertValue writes its bytes. c1.q and c2.p
            // get only insertValue, yet deletes still counts one row for each.
            blobs.insert("c1", "p", 1);
            blobs.insertValue("c1", "p", 1, new ByteArrayInputStream(new byte[] {7, 8, 9}));
            blobs.insert("c1", "p", 0);
            blobs.insertValue("c1", "p", 0, new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}));
            blobs.insertValue("c1", "q", 0, new ByteArrayInputStream(new byte[0]));
            blobs.insertValue("c2", "p", 0, new ByteArrayInputStream(new byte[] {1}));
            assertEquals(2, blobs.count("c1", "p"));
            // Lengths come in index order: 5 bytes at index 0, 3 at index 1.
            assertArrayEquals(new long[] {5, 3}, blobs.getLengthes("c1", "p"));
            // The loader hands out a stream; it is read fully before the loader is closed in
            // finally.
            BlobValueLoaderDao loader = dao(factory, BlobValueLoaderDao.class, OracleBlobValueLoaderDao.class);
            try {
                assertArrayEquals(new byte[] {7, 8, 9}, read(loader.load("c1", "p", 1)));
            } finally {
                loader.close();
            }
            // Blobs are counted with count instead of a load length.
            deletes(blobs::count, blobs::delete, blobs::delete);
        } finally {
            factory.close();
        }
    }

    /**
     * The MySQL value DAOs load in index order; a blob's LENGTH is its byte count, whatever the
     * stream's available() says.
     */
    @Test
    public void mysql() throws Exception {
        // Uses its own data source with no NODE rows, and never deletes.
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.repository.mysql");
        JdbcDaoFactory factory = new JdbcDaoFactory(Databases.mysql(), provider);
        factory.open();
        try {
            BooleanValueDao booleans = (BooleanValueDao) factory.getDao(BooleanValueDao.class);
            booleans.insert("c1", "p", 1, false);
            booleans.insert("c1", "p", 0, true);
            assertArrayEquals(new boolean[] {true, false}, booleans.load("c1", "p"));
            LongValueDao longs = (LongValueDao) factory.getDao(LongValueDao.class);
            longs.insert("c1", "p", 1, 4L);
            longs.insert("c1", "p", 0, 3L);
            assertArrayEquals(new long[] {3, 4}, longs.load("c1", "p"));
            DoubleValueDao doubles = (DoubleValueDao) factory.getDao(DoubleValueDao.class);
            doubles.insert("c1", "p", 1, 2.5);
            doubles.insert("c1", "p", 0, -1.25);
            assertArrayEquals(new double[] {-1.25, 2.5}, doubles.load("c1", "p"), 0);
            StringValueDao strings = (StringValueDao) factory.getDao(StringValueDao.class);
            strings.insert("c1", "p", 1, "b");
            strings.insert("c1", "p", 0, "a");
            assertEquals(Arrays.asList("a", "b"), Arrays.asList(strings.load("c1", "p")));
            DateValueDao dates = (DateValueDao) factory.getDao(DateValueDao.class);
            dates.insert("c1", "p", 1, new Date(0));
            dates.insert("c1", "p", 0, new Date(1234567890000L));
            assertEquals(1234567890000L, dates.load("c1", "p")[0].getTime());

            BlobValueDao blobs = (BlobValueDao) factory.getDao(BlobValueDao.class);
            // SequenceInputStream.available() reports only the current substream's 2 bytes, while
            // the stored LENGTH must be the full 5.
            blobs.insertValue("c1", "p", 0, new SequenceInputStream(new ByteArrayInputStream(
                    new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3, 4, 5})));
            assertArrayEquals(new long[] {5}, blobs.getLengthes("c1", "p"));
        } finally {
            factory.close();
        }
    }

    /** The per-property boolean DAO (oracle2, also used by SQL Server) loads in index order. */
    @Test
    public void oracle2() throws Exception {
        DataSource ds = Databases.oracle();
        // The oracle2 mapping keeps property p in a table named by QName.encode, so that table is
        // created by hand before the DAO writes to it; VALUE is quoted in the DDL.
        Databases.exec(ds, "create table " + QName.encode(6, "p") + " (NODE_ID varchar(64), \"VALUE\" boolean, VINDEX int)");
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.repository.oracle2");
        JdbcDaoFactory factory = new JdbcDaoFactory(ds, provider);
        factory.open();
        try {
            // Fully qualified because the imported OracleBooleanValueDao is the oracle-package
            // class with the same simple name.
            BooleanValueDao booleans = dao(factory, BooleanValueDao.class,
                    com.braravik.longcon.repository.dao.oracle2.OracleBooleanValueDao.class);
            booleans.insert("c1", "p", 1, false);
            booleans.insert("c1", "p", 0, true);
            assertArrayEquals(new boolean[] {true, false}, booleans.load("c1", "p"));
        } finally {
            factory.close();
        }
    }

    /**
     * With values stored for c1.p, c1.q and c2.p: deleting c1.p keeps c1.q, deleting c1 keeps
     * c2.
     */
    private static void deletes(Count count, DeleteProperty byProperty, DeleteNode byNode)
            throws SQLException {
        // The property delete runs first: c1.q still counting 1 shows it was scoped to p. The node
        // delete then clears c1.q while c2.p stays.
        byProperty.delete("c1", "p");
        assertEquals(0, count.of("c1", "p"));
        assertEquals(1, count.of("c1", "q"));
        byNode.delete("c1");
        assertEquals(0, count.of("c1", "q"));
        assertEquals(1, count.of("c2", "p"));
    }

    private static <T> T dao(JdbcDaoFactory factory, Class<T> base, Class<? extends T> mapped) {
        Object dao = factory.getDao(base);
        // Checks the exact runtime class, so the test also covers which class the mapping file
        // chose, not just the interface.
        assertEquals(mapped, dao.getClass());
        return base.cast(dao);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until read() returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
