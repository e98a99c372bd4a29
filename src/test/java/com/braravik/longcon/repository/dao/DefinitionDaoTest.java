/*
 * Checks three definition-structure DAOs per dialect through factories from
 * AuthorizationDaoTest.open: super-definition links, the node-type lookup and delete over a
 * definition subtree, and property constraints. The Oracle and SQL Server tests seed the base, sub
 * and t1 hierarchy first and run all three checks on one data source, so types adds its rows to
 * the same data. MySQL runs only links, without the delete step.
 */
package com.braravik.longcon.repository.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.Databases;

/**
 * Definition links, node types in a definition subtree and property constraints, per dialect,
 * reached through the dialect's repository mapping file.
 */
public class DefinitionDaoTest {

    @Test
    public void mysql() throws Exception {
        // The aliased DELETE of MysqlNodeDefinitionSuperDao needs MariaDB 11.6 or MySQL 8.0.16.
        links(Databases.mysql(), "mysql", false);
    }

    @Test
    public void oracle() throws Exception {
        // types needs t1 of definition sub under base, which hierarchy inserts.
        DataSource ds = AuthorizationDaoTest.hierarchy(Databases.oracle());
        links(ds, "oracle", true);
        types(ds, "oracle");
        constraints(ds, "oracle");
    }

    @Test
    public void sqlserver() throws Exception {
        DataSource ds = AuthorizationDaoTest.hierarchy(Databases.sqlserver());
        links(ds, "sqlserver", true);
        types(ds, "sqlserver");
        constraints(ds, "sqlserver");
    }

    private static void links(DataSource ds, String dialect, boolean delete) throws Exception {
        JdbcDaoFactory factory = AuthorizationDaoTest.open(ds, dialect);
        try {
            NodeDefinitionSuperDao dao = (NodeDefinitionSuperDao) factory.getDao(NodeDefinitionSuperDao.class);
            // mix has no node_definition row here, and the link is still stored and read back.
            dao.insert("sub", "base");
            dao.insert("sub", "mix");
            assertEquals(Arrays.asList("base", "mix"), sorted(dao.findByNodeDefinitionID("sub")));
            // Returns the super id when the link exists; links are directional, so base to sub
            // gives null.
            assertEquals("mix", dao.findByNodeDefinitionIDAndSuperID("sub", "mix"));
            assertNull(dao.findByNodeDefinitionIDAndSuperID("base", "sub"));
            if (delete) {
                dao.delete("sub", "mix");
                // Only one link is left, so the list needs no sorting.
                assertEquals(Arrays.asList("base"), dao.findByNodeDefinitionID("sub"));
            }
        } finally {
            factory.close();
        }
    }

    /** Node types whose definition is base or below it; t2's definition other is outside. */
    private static void types(DataSource ds, String dialect) throws Exception {
        Databases.exec(ds, "insert into node_definition(pkid, super_id) values ('other', null)");
        Databases.exec(ds, "insert into node_type(pkid, definition) values ('t2', 'other')");
        JdbcDaoFactory factory = AuthorizationDaoTest.open(ds, dialect);
        try {
            NodeTypeDao dao = (NodeTypeDao) factory.getDao(NodeTypeDao.class);
            // t1 is found from base because its definition sub lies below base; the returned row
            // still names sub.
            assertEquals("sub", dao.findByDefinitionRecAndPKID("base", "t1")[0].getDefinition());
            assertEquals(0, dao.findByDefinitionRecAndPKID("base", "t2").length);
            // other has no subdefinition holding t1, so the lookup is empty.
            assertEquals(0, dao.findByDefinitionRecAndPKID("other", "t1").length);
            // Removes node types in base's subtree, so t1 goes while t2 under other stays, as the
            // next two checks show.
            dao.deleteByDefinitionRec("base");
            assertEquals(0, dao.findByDefinitionRecAndPKID("sub", "t1").length);
            assertEquals(1, dao.findByDefinitionRecAndPKID("other", "t2").length);
        } finally {
            factory.close();
        }
    }

    private static void constraints(DataSource ds, String dialect) throws Exception {
        JdbcDaoFactory factory = AuthorizationDaoTest.open(ds, dialect);
        try {
            PropertyConstraintsDao dao = (PropertyConstraintsDao) factory.getDao(PropertyConstraintsDao.class);
            // Property p1 gets constraints a and b under d1 and c under d2.
            dao.insert("p1", "a", "d1");
            dao.insert("p1", "b", "d1");
            dao.insert("p1", "c", "d2");
            assertEquals(Arrays.asList("a", "b"), sorted(Arrays.asList(dao.findByPropDefAndNodeDefID("p1", "d1"))));
            // The delete is scoped to both the property and the node definition, so d2's
            // constraint survives.
            dao.delete("p1", "d1");
            assertEquals(0, dao.findByPropDefAndNodeDefID("p1", "d1").length);
            assertEquals(Arrays.asList("c"), Arrays.asList(dao.findByPropDefAndNodeDefID("p1", "d2")));
        } finally {
            factory.close();
        }
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so fixed-size or DAO-owned lists are never changed.
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }
}
