/*
 * Checks the per-property table names that QName.encode builds. One test feeds it every type code
 * from -1 to 10 against a spread of identifiers and requires well-formed names that stay distinct
 * even ignoring case. The other starts the oracle2 DAO on such a table and sees a boolean value
 * land in it.
 */
package com.braravik.longcon.repository.dao.oracle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.impl.RepositoryImpl;

/**
 * Per-property table names: distinct for every type and identifier, also when the database
 * folds case, and valid Oracle identifiers that leave room for the "value" column alias.
 */
public class QNameTest {

    @Test
    public void namesAreDistinctAndValid() {
        // Over thirty characters; the two ids built from it differ only in their last character,
        // so any shortening in the encoder must still keep them apart.
        String longId = "property-with-a-name-far-longer-than-thirty-characters";
        String[] ids = {"a", "A", "abc", "ABC", "a-b", "a_b", "a.b", "12", "", "org-enterprisename",
            "abcdefghijklmnopqrst", "abcdefghijklmnopqrstu", longId + "1", longId + "2", "\u540d\u79f0"};
        Set<String> names = new HashSet<String>();
        int made = 0;
        for (int type = -1; type <= 10; type++) {
            for (String id : ids) {
                String name = QName.encode(type, id);
                // The name doubles as the failure message; the pattern demands a leading letter
                // and at most 25 characters in all.
                assertTrue(name, name.matches("[A-Za-z][A-Za-z0-9_]{0,24}"));
                // Upper-casing before the add makes names that differ only in case collide, as
                // they would where the database folds case.
                names.add(name.toUpperCase());
                made++;
            }
        }
        // 12 type codes times 15 ids gives 180 names; the set reaches 180 only if no two collide.
        assertEquals(made, names.size());
        // Encoding is repeatable, also for an id long enough to need shortening.
        assertEquals(QName.encode(6, longId), QName.encode(6, longId));
    }

    /** J2 with the oracle2 mapping: a boolean property lives in its own table. */
    @Test
    public void perPropertyTableOnOracle() throws Exception {
        DataSource ds = Databases.oracle();
        String table = QName.encode(PropertyType.BOOLEAN, "org-visible");
        Databases.exec(ds, "create table " + table + " (NODE_ID varchar2(64), \"VALUE\" number(1), VINDEX number(10))");
        Databases.exec(ds, "insert into node_definition (pkid) values ('org')");
        // Type code 6 is the one the fixture also gives the boolean top.
        Databases.exec(ds, "insert into property_definition (pkid, definition_id, type, orderno) values ('org-visible', 'org', 6, 0)");
        RepositoryImpl repository = new RepositoryImpl();
        repository.setDataSource(ds);
        repository.setDao("oracle2");
        repository.init();
        Node node = repository.getRootNode().addNode(repository.getDefinitionManager().getDefinition("org"), "n");
        node.setProperty("org-visible", new String[] {"true"}, PropertyType.BOOLEAN);
        assertTrue(repository.getNode(node.getID()).getProperty("org-visible").getValues()[0].getBoolean());
        // Exactly one row in the hand-made table shows the value was stored there.
        assertEquals(1, count(ds, "select count(*) from " + table));
    }

    /**
     * Reads the first column of the first row, so the statement must return at least one row.
     */
    private static int count(DataSource ds, String sql) throws Exception {
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
