package com.braravik.longcon.repository.dao.oracle2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.longcon.Databases;

/**
 * Per-property table names: distinct for every type and identifier, also when the database
 * folds case, and valid Oracle identifiers that leave room for the "value" column alias.
 */
public class QNameTest {

    @Test
    public void namesAreDistinctAndValid() {
        String longId = "property-with-a-name-far-longer-than-thirty-characters";
        String[] ids = {"a", "A", "abc", "ABC", "a-b", "a_b", "a.b", "12", "", "org-enterprisename",
            "abcdefghijklmnopqrst", "abcdefghijklmnopqrstu", longId + "1", longId + "2", "\u540d\u79f0"};
        Set<String> names = new HashSet<String>();
        int made = 0;
        for (int type = -1; type <= 10; type++) {
            for (String id : ids) {
                String name = QName.encode(type, id);
                assertTrue(name, name.matches("[A-Za-z][A-Za-z0-9_]{0,24}"));
                names.add(name.toUpperCase());
                made++;
            }
        }
        assertEquals(made, names.size());
        assertEquals(QName.encode(6, longId), QName.encode(6, longId));
    }

    @Test
    public void perPropertyTableOnOracle() throws Exception {
        DataSource ds = Databases.oracle();
        String table = QName.encode(6, "org-visible");
        Databases.exec(ds, "create table " + table + " (NODE_ID varchar2(64), \"VALUE\" number(1), VINDEX number(10))");
        JdbcDaoFactory factory = new JdbcDaoFactory(ds, new PropertiesDaoProvider());
        factory.open();
        try {
            OracleBooleanValueDao dao = (OracleBooleanValueDao) factory.getDao(OracleBooleanValueDao.class);
            dao.insert("n", "org-visible", 0, true);
            assertArrayEquals(new boolean[] {true}, dao.load("n", "org-visible"));
            dao.delete("n", "org-visible");
            assertEquals(0, dao.load("n", "org-visible").length);
        } finally {
            factory.close();
        }
    }
}
