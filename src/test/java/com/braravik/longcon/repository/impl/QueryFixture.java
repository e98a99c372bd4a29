/*
 * Builds the shared data for both query test classes. It writes the definitions straight into the
 * database and starts a repository on the given DAO. It then adds the five nodes and sets their
 * values through the repository. Tests read results back as short node names via found or ordered,
 * which rely on the id-to-name map filled while adding. For the per-property starts, each set
 * first makes the value table the repository writes to.
 */
package com.braravik.longcon.repository.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.dao.oracle2.QName;

/**
 * A repository started as its setters say, with the definitions article (title, hits, price,
 * issued, top, related) and news inheriting from it, inserted by SQL, and five nodes:
 * <pre>
 * a  article  title alpha, hits 10, price 1.5, issued 2024-05-06 07:08:09, top true, related b
 * b  article  title beta,  hits 20, price 2.5, issued 2024-06-01 10:00:00, top false
 * c  news     title gamma, hits 30,            issued 2024-07-01 12:00:00
 * d  article  under a,     hits 40
 * e  article  under d,     title alpha
 * </pre>
 * Values go through the repository; for the starts that keep them in per-property tables
 * (oracle2, sqlserver) the fixture makes those tables, named by QName.encode.
 */
final class QueryFixture {
    final DataSource ds;
    final RepositoryImpl repository;
    final NodeDefinition article;
    /**
     * Assigned in the constructor; their creation order a to e is the ordinal order the sort tests
     * expect.
     */
    Node a, b, c, d, e;
    private final boolean perProperty;
    /**
     * Node id to short name, filled only by add; nodes made elsewhere, such as the root, map to
     * null.
     */
    private final Map<String, String> names = new HashMap<String, String>();

    QueryFixture(String dialect, DataSource ds, boolean perProperty) throws Exception {
        this.ds = ds;
        this.perProperty = perProperty;
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('article', null)");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('news', 'article')");
        // Name, type code and reference type. The third is pasted into SQL as is, so Java null
        // becomes the text null, an SQL NULL, and only related names a target definition.
        Object[][] properties = {{"title", 1, null}, {"hits", 3, null}, {"price", 4, null},
            {"issued", 5, null}, {"top", 6, null}, {"related", 9, "'article'"}};
        for (int i = 0; i < properties.length; i++) {
            Databases.exec(ds, "insert into property_definition (pkid, definition_id, type,"
                    + " reference_type, orderno) values ('" + properties[i][0] + "','article',"
                    + properties[i][1] + "," + properties[i][2] + "," + i + ")");
        }
        repository = new RepositoryImpl();
        repository.setDataSource(ds);
        repository.setDao(dialect);
        // As in QNameTest, every setter runs before init.
        repository.setQueryManager(new InternalQueryManager());
        repository.init();
        article = repository.getDefinitionManager().getDefinition("article");

        Node root = repository.getRootNode();
        a = add(root, article, "a");
        b = add(root, article, "b");
        c = add(root, repository.getDefinitionManager().getDefinition("news"), "c");
        d = add(a, article, "d");
        e = add(d, article, "e");
        set(a, "title", PropertyType.STRING, "alpha");
        set(b, "title", PropertyType.STRING, "beta");
        set(c, "title", PropertyType.STRING, "gamma");
        set(e, "title", PropertyType.STRING, "alpha");
        set(a, "hits", PropertyType.LONG, "10");
        set(b, "hits", PropertyType.LONG, "20");
        set(c, "hits", PropertyType.LONG, "30");
        set(d, "hits", PropertyType.LONG, "40");
        set(a, "price", PropertyType.DOUBLE, "1.5");
        set(b, "price", PropertyType.DOUBLE, "2.5");
        set(a, "issued", PropertyType.DATE, "2024-05-06 07:08:09");
        set(b, "issued", PropertyType.DATE, "2024-06-01 10:00:00");
        set(c, "issued", PropertyType.DATE, "2024-07-01 12:00:00");
        set(a, "top", PropertyType.BOOLEAN, "true");
        set(b, "top", PropertyType.BOOLEAN, "false");
        set(a, "related", PropertyType.REFERENCE, b.getID());
    }

    private Node add(Node parent, NodeDefinition definition, String name) {
        Node node = parent.addNode(definition, name);
        names.put(node.getID(), name);
        return node;
    }

    private void set(Node node, String property, int type, String value) throws Exception {
        if (perProperty) {
            // Indexed by type code, so only codes 1, 3, 4, 5, 6 and 9 have a column type; a null
            // entry would put the word null into the DDL, and a code of 10 or more is outside the
            // array.
            String[] columns = {null, "varchar(4000)", null, "bigint", "double precision",
                "timestamp", "boolean", null, null, "varchar(64)"};
            // if not exists, because several nodes share a property: the first set call makes its
            // table, the later ones reuse it.
            Databases.exec(ds, "create table if not exists " + QName.encode(type, property)
                    + " (NODE_ID varchar(64), \"VALUE\" " + columns[type] + ", VINDEX int)");
        }
        // In both modes the value itself is written by the repository, not by SQL.
        node.setProperty(property, new String[] {value}, type);
    }

    Query query() {
        // Every query searches the article definition in the sql language; whether news nodes
        // appear depends on nodes() or nodes(false).
        return repository.getQueryManager().createQuery(article, "sql");
    }

    /** The names of the nodes found, sorted. */
    String found(NodeIterator<Node> nodes) {
        List<String> result = ordered(nodes);
        // Sorted so the result does not depend on the iteration order.
        Collections.sort(result);
        return result.toString();
    }

    /** The names of the nodes found, in their order. */
    List<String> ordered(NodeIterator<Node> nodes) {
        List<String> result = new ArrayList<String>();
        while (nodes.hasNext()) {
            result.add(names.get(nodes.nextNode().getID()));
        }
        return result;
    }

    static Calendar date(int year, int month, int day, int hour) {
        Calendar date = Calendar.getInstance();
        // clear zeroes the milliseconds and every field set does not touch; the default time zone
        // applies.
        date.clear();
        // Calendar months count from 0, so month 5 becomes index 4.
        date.set(year, month - 1, day, hour, 0, 0);
        return date;
    }
}
