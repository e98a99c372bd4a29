/*
 * Runs RepositoryImpl against each database dialect. Each test first inserts definition and
 * property-definition rows by plain SQL, and only then wires and initializes a fresh repository,
 * so init() runs over rows that are already there. After init it caches the article and news
 * definitions that the tests share. The tests read the root, nodes and definitions, edit typed
 * values and references, add, delete and remove nodes, stream binary values, and page through
 * child nodes. The static helpers at the end turn properties, definition iterators and streams
 * into plain lists and strings, so that assertEquals can compare them.
 */
package com.braravik.longcon.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.ChildNodeDefinition;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeDefinitionIterator;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyIterator;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.property.BlobInputStream;

/**
 * The repository started as its setters say, on MariaDB and on H2 in Oracle mode, with
 * definitions inserted by SQL: article (one property of each type), news inheriting from
 * article, flash from news, and section, whose child-node property holds articles.
 */
@RunWith(Parameterized.class)
public class RepositoryImplTest {

    /**
     * The Parameterized runner runs every test once per row, and the {0} pattern labels each run
     * with that row's dialect string.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> dialects() {
        // Each one-element row becomes the constructor argument. Only the exact string "mysql"
        // selects Databases.mysql(); any other value gets Databases.oracle().
        return Arrays.asList(new Object[][] {{"mysql"}, {"oracle"}});
    }

    /**
     * This string also goes to setDao, so the data source and the DAO always follow the same
     * dialect.
     */
    private final String dialect;
    /**
     * A new repository is built for every test in start(), so no state carries over from one test
     * to the next.
     */
    private RepositoryImpl repository;
    private NodeDefinition article;
    private NodeDefinition news;

    public RepositoryImplTest(String dialect) {
        this.dialect = dialect;
    }

    @Before
    public void start() throws Exception {
        // Any value except "mysql" falls through to the Oracle-mode data source.
        DataSource ds = dialect.equals("mysql") ? Databases.mysql() : Databases.oracle();
        // Each pair is an id and its super id, with null for none. This gives the chain flash →
        // news → article, two levels deep, which getInheritDefinitions(true) walks later.
        String[][] definitions = {{"article", null}, {"news", "article"}, {"flash", "news"},
            {"section", null}};
        for (String[] d : definitions) {
            // A null super id is written as a bare SQL null, not a quoted string. For example,
            // {"news","article"} becomes values ('news','article').
            Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('" + d[0]
                    + "'," + (d[1] == null ? "null" : "'" + d[1] + "'") + ")");
        }
        // Each row is id, type code, reference type and default value. Only title has a default,
        // which the test later reads back, and related is the one row that references article.
        Object[][] properties = {{"title", 1, null, "untitled"}, {"image", 2, null, null},
            {"hits", 3, null, null}, {"price", 4, null, null}, {"issued", 5, null, null},
            {"top", 6, null, null}, {"code", 7, null, null}, {"path", 8, null, null},
            {"related", 9, "article", null}, {"body", 10, null, null}};
        // The array index becomes orderno, so article's properties are stored in this order, 0 to
        // 9.
        for (int i = 0; i < properties.length; i++) {
            addProperty(ds, "article", properties[i], i);
        }
        // News declares only source, so it ends up with ten inherited properties plus one of its
        // own, which is the 11 counted in opensContentAndDefinitions.
        addProperty(ds, "news", new Object[] {"source", 1, null, null}, 0);
        // The items property references article. The first test expects it to come back as a
        // ChildNodeDefinition.
        addProperty(ds, "section", new Object[] {"items", 0, "article", null}, 0);
        // Every setter runs before init(). The query manager is a fresh InternalQueryManager on
        // each run.
        repository = new RepositoryImpl();
        repository.setDataSource(ds);
        repository.setDao(dialect);
        repository.setQueryManager(new InternalQueryManager());
        repository.init();
        // The definitions are looked up only after init(), once the inserted rows are in place.
        article = repository.getDefinitionManager().getDefinition("article");
        news = repository.getDefinitionManager().getDefinition("news");
    }

    /**
     * p follows the row layout of the properties array: id, type, reference type, default value.
     */
    private static void addProperty(DataSource ds, String definition, Object[] p, int order)
            throws Exception {
        // The type and order go in unquoted as numbers, while the reference type and default pass
        // through quote, so a null becomes SQL null.
        Databases.exec(ds, "insert into property_definition (pkid, definition_id, type,"
                + " reference_type, orderno, default_value) values ('" + p[0] + "','" + definition
                + "'," + p[1] + "," + quote(p[2]) + "," + order + "," + quote(p[3]) + ")");
    }

    /**
     * For example, quote("article") gives 'article' and quote(null) gives null.
     */
    private static String quote(Object value) {
        return value == null ? "null" : "'" + value + "'";
    }

    /** S1, J1: the root, a node by id and by path, a definition with its properties and inheritors. */
    @Test
    public void opensContentAndDefinitions() {
        // A new repository's root has no parent and no title property.
        Node root = repository.getRootNode();
        assertNull(root.getParent());
        assertNull(root.getProperty("title"));
        // Calling init() a second time must keep the same root id rather than create a new root.
        repository.init();
        assertEquals(root.getID(), repository.getRootNode().getID());
        // The node's name is also its path segment under the root, so "/a1" finds it.
        Node node = root.addNode(article, "a1");
        assertEquals(node.getID(), repository.getNodeByPath("/a1").getID());
        assertEquals(root.getID(), repository.getNode(node.getID()).getParent().getID());
        // An unknown id or path returns null rather than throwing.
        assertNull(repository.getNode("missing"));
        assertNull(repository.getNodeByPath("/a1/missing"));
        assertEquals("1.0", repository.getVersion());

        assertNull(repository.getDefinitionManager().getDefinition("missing"));
        // news names article as its super definition, and isNodeType follows that link upward
        // only.
        assertEquals("article", news.getSuperDefinition().getID());
        assertTrue(news.isNodeType("article"));
        assertFalse(article.isNodeType("news"));
        // The inherited title definition is declared by the very object that getSuperDefinition
        // returns, since assertSame checks identity.
        assertSame(news.getSuperDefinition(), news.getPropertyDefinition("title")
                .getDeclaringNodeDefinition());
        // The default comes from the default_value column. Source has none, so its defaults are an
        // empty array, not null.
        assertEquals("untitled", news.getPropertyDefinition("title").getDefaultValues()[0].getString());
        assertEquals(0, news.getPropertyDefinition("source").getDefaultValues().length);
        // 10 properties inherited from article plus 1 own property gives 11.
        assertEquals(11, count(news.propertyDefinitions()));
        // Inheritance does not flow downward, so article cannot see news' source.
        assertNull(article.getPropertyDefinition("source"));
        // With false only direct inheritors are listed; with true flash is added after news.
        assertEquals(Arrays.asList("news"), ids(article.getInheritDefinitions(false)));
        assertEquals(Arrays.asList("news", "flash"), ids(article.getInheritDefinitions(true)));
        ChildNodeDefinition items = (ChildNodeDefinition) repository.getDefinitionManager()
                .getDefinition("section").getPropertyDefinition("items");
        assertEquals("article", items.getNodeDefinition().getID());
        // related also references article, but it is not a ChildNodeDefinition, unlike items.
        assertFalse(article.getPropertyDefinition("related") instanceof ChildNodeDefinition);
    }

    /** J2: values of every type, references, child nodes, deleting and removing nodes. */
    @Test
    public void editsContent() {
        Node root = repository.getRootNode();
        // b is the node that a will reference later.
        Node a = root.addNode(article, "a");
        Node b = root.addNode(article, "b");
        a.setProperty("title", new String[] {"one", null, "Crème brûlée, 蛋糕"}, PropertyType.STRING);
        // Values are passed as strings and converted according to the PropertyType given.
        a.setProperty("hits", new String[] {"42"}, PropertyType.LONG);
        a.setProperty("price", new String[] {"1.5"}, PropertyType.DOUBLE);
        // The date is expected to read back as the same string form it was set in.
        a.setProperty("issued", new String[] {"2024-05-06 07:08:09"}, PropertyType.DATE);
        a.setProperty("top", new String[] {"true"}, PropertyType.BOOLEAN);
        a.setProperty("code", new String[] {"c-1"}, PropertyType.NAME);
        a.setProperty("path", new String[] {"/a"}, PropertyType.PATH);
        // A reference value is simply the target node's id.
        a.setProperty("related", new String[] {b.getID()}, PropertyType.REFERENCE);
        a.setProperty("body", new String[] {"text"}, PropertyType.TEXT);
        assertEquals(Arrays.asList("one", "Crème brûlée, 蛋糕"), strings(a.getProperty("title")));
        assertEquals(42L, a.getProperty("hits").getValues()[0].getLong());
        assertEquals(1.5, a.getProperty("price").getValues()[0].getDouble(), 0);
        assertEquals("2024-05-06 07:08:09", a.getProperty("issued").getValues()[0].getString());
        assertTrue(a.getProperty("top").getValues()[0].getBoolean());
        assertEquals(Arrays.asList("c-1"), strings(a.getProperty("code")));
        assertEquals(Arrays.asList("/a"), strings(a.getProperty("path")));
        assertEquals(Arrays.asList("text"), strings(a.getProperty("body")));
        assertEquals(PropertyType.REFERENCE, a.getProperty("related").getValues()[0].getType());
        assertNull(a.getProperty("missing"));
        // Setting title again replaces its whole value list: three values become one.
        a.setProperty("title", new String[] {"three"}, PropertyType.STRING);
        assertEquals(Arrays.asList("three"), strings(a.getProperty("title")));

        // b's incoming references yield a's related property, whose parent is a and whose id is
        // the property name.
        PropertyIterator<Property> references = b.getReferences();
        Property reference = references.next();
        assertEquals(a.getID(), reference.getParent().getID());
        assertEquals("related", reference.getID());
        assertFalse(references.hasNext());
        // a has no incoming references; its outgoing one to b does not count.
        assertFalse(a.getReferences().hasNext());

        // c is a news node under a, and g is an article node under c.
        Node child = a.addNode(news, "c");
        Node grandchild = child.addNode(article, "g");
        // A null definition makes addNode return null instead of throwing.
        assertNull(a.addNode(null, "none"));
        assertEquals(child.getID(), a.getNodes().nextNode().getID());
        assertEquals(a.getID(), child.getParent().getID());
        assertEquals(grandchild.getID(), repository.getNodeByPath("/a/c/g").getID());
        // A news child counts as an article through inheritance. The root matches no definition.
        assertTrue(child.isNodeType("article"));
        assertFalse(a.isNodeType("news"));
        assertFalse(root.isNodeType("article"));
        // The four indexed nodes are a, b, c and g, so the root is not among them.
        assertEquals(4, repository.getIndexedNodes().getSize());

        // delete returns true the first time and false for a node that is already gone. It also
        // removes the descendants c and g and clears a's reference to b.
        assertTrue(repository.delete(a));
        assertFalse(repository.delete(a));
        assertNull(repository.getNode(a.getID()));
        assertNull(repository.getNode(grandchild.getID()));
        assertFalse(b.getReferences().hasNext());

        // This sets up one node of each level of the article chain, plus a section node under the
        // news node.
        Node n1 = root.addNode(article, "n1");
        Node n2 = root.addNode(news, "n2");
        Node n3 = root.addNode(repository.getDefinitionManager().getDefinition("flash"), "n3");
        Node under = n2.addNode(repository.getDefinitionManager().getDefinition("section"), "s");
        // With false, only nodes whose definition is exactly article are removed: n1 and the
        // earlier b. n2, a news node, survives.
        repository.removeNodes(article, false);
        assertNull(repository.getNode(n1.getID()));
        assertNull(repository.getNode(b.getID()));
        assertEquals(n2.getID(), repository.getNode(n2.getID()).getID());
        // With true, the news and flash inheritors go as well. The section node goes with its
        // parent n2, while the root is kept.
        repository.removeNodes(article, true);
        assertNull(repository.getNode(n2.getID()));
        assertNull(repository.getNode(n3.getID()));
        assertNull(repository.getNode(under.getID()));
        assertEquals(root.getID(), repository.getRootNode().getID());
    }

    /** J3: binary values stream back, each by its index; a missing one is empty. */
    @Test
    public void streamsBinaryValues() throws Exception {
        Node a = repository.getRootNode().addNode(article, "a");
        // Two values are given as text. The assertions below expect them to stream back as hello
        // and world.
        a.setProperty("image", new String[] {"aGVsbG8=", "d29ybGQ="}, PropertyType.BINARY);
        Value[] values = a.getProperty("image").getValues();
        assertEquals(2, values.length);
        // an open stream holds a factory connection, which would block the next DROP DATABASE
        try (InputStream hello = values[0].getStream(); InputStream world = values[1].getStream();
                InputStream missing = new BlobInputStream(repository, a.getID(), "image", 2)) {
            assertEquals("hello", read(hello));
            assertEquals("world", read(world));
            assertEquals(-1, missing.read());
        }
    }

    /** The node iterator pages through the child nodes and counts them. */
    @Test
    public void pagesThroughNodes() {
        Node root = repository.getRootNode();
        List<String> added = new ArrayList<String>();
        // Ids are recorded in insertion order so they can be compared against the iterator's
        // order.
        for (int i = 0; i < 25; i++) {
            added.add(root.addNode(article, "n" + i).getID());
        }
        NodeIterator<Node> nodes = root.getNodes();
        // With a fetch size of 10, the 25 nodes arrive in pages of 10, 10 and 5. Order and
        // completeness must hold across the page boundaries.
        nodes.setFetchSize(10);
        List<String> ids = new ArrayList<String>();
        while (nodes.hasNext()) {
            ids.add(nodes.nextNode().getID());
        }
        assertEquals(added, ids);
        // Once iteration has finished, getSize still reports the full count.
        assertEquals(25, nodes.getSize());
        NodeIterator<Node> skipped = root.getNodes();
        skipped.setFetchSize(10);
        // Skipping 21 from the start makes the next node the one at index 21. The position then
        // counts 22 nodes consumed, skipped ones included.
        skipped.skip(21);
        assertEquals(added.get(21), skipped.nextNode().getID());
        assertEquals(22, skipped.getPosition());
    }

    private static List<String> strings(Property property) {
        List<String> result = new ArrayList<String>();
        // Each value is read through getString, whatever its type.
        for (Value value : property.getValues()) {
            result.add(value.getString());
        }
        return result;
    }

    private static List<String> ids(NodeDefinitionIterator definitions) {
        List<String> result = new ArrayList<String>();
        while (definitions.hasNext()) {
            result.add(definitions.nextDefinition().getID());
        }
        return result;
    }

    /**
     * The loop advances with next() and ignores the elements, so this only counts them and leaves
     * the iterator exhausted.
     */
    private static int count(java.util.Iterator<?> iterator) {
        int count = 0;
        for (; iterator.hasNext(); iterator.next()) {
            count++;
        }
        return count;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read one byte at a time until read() returns -1, then the bytes are
        // decoded as UTF-8.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}
