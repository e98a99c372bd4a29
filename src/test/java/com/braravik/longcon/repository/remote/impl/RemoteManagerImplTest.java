/*
 * Runs RemoteManagerImpl on each dialect. Each run inserts the definition rows, initializes a
 * RepositoryImpl over that data source, and then wires the manager to the same data source,
 * dialect and repository before calling its init(). The tests cover remote repositories per user
 * and direction, categories and property mappings, equality of the data objects, the sync log with
 * its filters, sorts and paging, and XML export and import for definitions and nodes. The private
 * helpers read and update rows by plain JDBC where the API offers no accessor, drain iterators
 * into lists, and build identities and interface proxies as inputs.
 */
package com.braravik.longcon.repository.remote.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.braravik.common.dao.DaoFactory;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.repository.remote.LogCollection;
import com.braravik.longcon.repository.remote.LogIterator;
import com.braravik.longcon.repository.remote.LogManager;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteLog;
import com.braravik.longcon.repository.remote.RemoteManager;
import com.braravik.longcon.repository.remote.RemoteProperty;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.RepositoryCollection;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDefaultValueDao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;
import com.braravik.longcon.repository.remote.data.RemoteLogData;
import com.braravik.longcon.repository.remote.data.RemotePropertyValueData;
import com.braravik.longcon.security.PassportIdentity;

/**
 * Remote syndication through RemoteManagerImpl wired as its setters say, on
 * MariaDB and on H2 in Oracle mode. Paths whose given SQL the database rejects
 * are left out there: aliased single-table DELETEs on MariaDB, the
 * pro_del_RemoteCategory procedure on H2.
 */
@RunWith(Parameterized.class)
public class RemoteManagerImplTest {
    /**
     * These are anonymous identities whose name, id and common name all equal the given string.
     */
    private static final PassportIdentity ALICE = user("alice");
    private static final PassportIdentity BOB = user("bob");

    @Parameters(name = "{0}")
    public static Collection<Object[]> dialects() {
        return Arrays.asList(new Object[][] { { "mysql" }, { "oracle" } });
    }

    private final String dialect;
    /**
     * This flag picks the data source and decides which dialect-specific branches of a test run.
     */
    private final boolean mysql;
    /**
     * The data source is kept so the JDBC helpers can work on the same database as the manager.
     */
    private DataSource ds;
    private Repository repository;
    private RemoteManagerImpl manager;

    public RemoteManagerImplTest(String dialect) {
        this.dialect = dialect;
        this.mysql = dialect.equals("mysql");
    }

    @Before
    public void start() throws Exception {
        // The definition rows must exist before repo.init(), which runs right after.
        ds = mysql ? Databases.mysql() : Databases.oracle();
        defineTypes();
        RepositoryImpl repo = new RepositoryImpl();
        repo.setDataSource(ds);
        repo.setDao(dialect);
        repo.setQueryManager(new InternalQueryManager());
        repo.init();
        repository = repo;
        // The manager gets the same data source and dialect as the repository, and the repository
        // before init().
        manager = new RemoteManagerImpl();
        manager.setDataSource(ds);
        manager.setDao(dialect);
        manager.setRepository(repository);
        manager.init();
    }

    @Test
    public void repositoriesOfAUserPerDirection() throws Exception {
        // Three repositories are added: a sender and a receiver for ALICE, and a sender for BOB
        // with a null password.
        RepositoryCollection senders = manager.getRemoteRepositoryCollection(ALICE, RemoteManager.SENDER);
        RemoteRepository a = senders.addRepository("http://a.example/", "A", "bob", "secret");
        manager.getRemoteRepositoryCollection(ALICE, RemoteManager.RECEIVER)
                .addRepository("http://b.example/", "B", "carl", "pw");
        manager.getRemoteRepositoryCollection(BOB, RemoteManager.SENDER)
                .addRepository("http://c.example/", "C", "dan", null);
        assertNotEquals("secret", queryString("select password from remote where pkid=?", a.getID()));

        // read back through a fresh collection: per user and direction, by URL, decrypted
        RepositoryCollection again = manager.getRemoteRepositoryCollection(ALICE, RemoteManager.SENDER);
        assertEquals(1, list(again.elements()).size());
        // A case-changed form of the URL still finds the repository, so the URL lookup ignores
        // that difference in case.
        RemoteRepository back = again.getRepository("HTTP://A.example/");
        assertEquals(a.getID(), back.getID());
        assertEquals(RemoteManager.SENDER, back.getType());
        assertEquals("bob", back.getUsername());
        assertEquals("secret", back.getPassword());
        // The receiver repository is not visible in the sender collection.
        assertNull(again.getRepository("http://b.example/"));
        // The expected counts are: ALICE in both directions 2, ALICE receivers 1, all senders 2
        // (ALICE's and BOB's), and everything 3.
        assertEquals(2, list(manager.getRepositories(ALICE)).size());
        assertEquals(1, list(manager.getRepositories(ALICE, RemoteManager.RECEIVER)).size());
        assertEquals(2, list(manager.getRepositories(RemoteManager.SENDER)).size());
        assertEquals(3, list(manager.getRepositories()).size());
        assertEquals("A", manager.getRepository(a.getID()).getDisplayName());
        // A lookup by URL also needs the direction.
        assertEquals(a.getID(), manager.getRepository("http://a.example/", RemoteManager.SENDER).getID());

        if (!mysql) { // aliased single-table DELETE: rejected by MariaDB before 11.6
            RemoteCategory category = a.addCategory("news", "News");
            // Removing a repository also removes its categories.
            assertTrue(manager.remove(a));
            assertNull(manager.getRepository(a.getID()));
            assertNull(manager.getCategory(category.getID()));
            // Removing through a collection has the same effect. Afterwards no categories are
            // left, and only ALICE's receiver remains.
            RepositoryCollection bobs = manager.getRemoteRepositoryCollection(BOB, RemoteManager.SENDER);
            RemoteRepository c = bobs.getRepository("http://c.example/");
            // A null password survives the round trip as null.
            assertNull(c.getPassword());
            c.addCategory("misc", "Misc");
            bobs.removeRepository(c);
            assertEquals(0, list(bobs.elements()).size());
            assertEquals(0, list(manager.getAllCategories()).size());
            assertEquals(1, list(manager.getRepositories()).size());
        }
    }

    @Test
    public void categoriesAndPropertyMappings() throws Exception {
        NodeDefinition article = repository.getDefinitionManager().getDefinition("article");
        RemoteRepository sender = manager.getRemoteRepositoryCollection(ALICE, RemoteManager.SENDER)
                .addRepository("http://a.example/", "A", "bob", "secret");
        // news has no node definition, while sport is created bound to article.
        RemoteCategory news = sender.addCategory("news", "News");
        RemoteCategory sport = sender.addCategory("sport", "Sport", "article");
        // BOB's receiver repository, with one category, keeps the per-user and per-direction
        // counts apart.
        manager.getRemoteRepositoryCollection(BOB, RemoteManager.RECEIVER)
                .addRepository("http://b.example/", "B", "carl", "pw").addCategory("misc", "Misc");

        // The setter persists the description, which a fresh getCategory shows.
        news.setDescription("daily news");
        assertEquals("daily news", manager.getCategory(news.getID()).getDescription());
        assertEquals("Sport", sender.getCategory(sport.getID()).getDisplayName());
        // A category can also be found by the definition id plus its name.
        assertEquals(sport.getID(), sender.getCategory("article", "sport").getID());
        assertEquals(sender.getID(), sport.getRepository().getID());
        assertEquals(2, sender.getCategories().getSize());
        // Two instances of the same category collapse in a HashSet, so equals and hashCode agree
        // across loads.
        assertEquals(1, new HashSet<Object>(Arrays.asList(news, manager.getCategory(news.getID()))).size());
        // The expected counts are: senders 2, receivers 1, all 3, ALICE's senders 2, BOB's senders
        // 0 (BOB has only a receiver), and ALICE's senders bound to article 1 (sport only).
        assertEquals(2, list(manager.getAllCategories(RemoteManager.SENDER)).size());
        assertEquals(1, list(manager.getAllCategories(RemoteManager.RECEIVER)).size());
        assertEquals(3, list(manager.getAllCategories()).size());
        assertEquals(2, list(manager.getAllCategories(RemoteManager.SENDER, ALICE)).size());
        assertEquals(0, list(manager.getAllCategories(RemoteManager.SENDER, BOB)).size());
        assertEquals(1, list(manager.getAllCategories(RemoteManager.SENDER, ALICE, article)).size());
        news.setBindingCategory(article);
        news.setAutoUpdated(true);
        news.setAutoMatched(true);
        RemoteCategory loaded = manager.getCategory(news.getID());
        assertEquals("article", loaded.getBindingCategory().getID());
        assertTrue(loaded.isAutoUpdated() && loaded.isAutoMatched());
        assertFalse(manager.getCategory(sport.getID()).isAutoUpdated());
        assertEquals(2, list(manager.getAllCategories(RemoteManager.SENDER, ALICE, article)).size());

        // The first argument is the remote property's id; the second is what getPropertyMapping
        // and getBindingProperty return. The returned RemoteProperty takes further setters.
        RemoteProperty title = news.setPropertyMapping("title", "headline");
        title.setDisplayName("Title");
        title.setPropertyEditorType("text");
        news.addRemoteProperty("body");
        news.setDefaultMappingValue("title", "untitled");
        assertEquals("headline", news.getPropertyMapping("title"));
        assertEquals("untitled", news.getDefaultMappingValue("title"));
        assertEquals(1, news.getDefaultValues().size());
        // The property is re-read from getProperties to confirm that its setters were stored.
        RemoteProperty stored = property(news, "title");
        assertEquals("Title", stored.getDisplayName());
        assertEquals("text", stored.getPropertyEditorType());
        assertEquals("headline", stored.getBindingProperty());
        // Removing the default leaves the mapping in place.
        news.removeDefaultMappingValue("title");
        assertNull(news.getDefaultMappingValue("title"));
        assertEquals("headline", news.getPropertyMapping("title"));
        assertEquals(2, list(news.getProperties()).size());
        // The factory must be opened before getDao and is closed in finally even when an assertion
        // fails.
        DaoFactory factory = manager.newDaoFactory();
        factory.open();
        try { // the DAO has no caller: through the manager's factory
            RemotePropertyDefaultValueDao dao = (RemotePropertyDefaultValueDao) factory
                    .getDao(RemotePropertyDefaultValueDao.class);
            RemotePropertyValueData value = new RemotePropertyValueData();
            value.setRemoteCategoryID(news.getID());
            value.setRemotePropertyID("title");
            value.setValue("untitled");
            dao.insert(value);
            // findByProperty takes the property id first and the category id second.
            assertEquals("untitled", dao.findByProperty("title", news.getID()));
        } finally {
            factory.close();
        }

        if (mysql) { // pro_del_RemoteCategory: a procedure, not loaded on H2
            sender.remove(news);
            assertNull(manager.getCategory(news.getID()));
            // After the category is deleted, the category object reports no properties.
            assertEquals(0, list(news.getProperties()).size());
        } else { // aliased single-table DELETE: rejected by MariaDB before 11.6
            news.removeRemoteProperty("body");
            // Removing one of the two properties leaves one.
            assertEquals(1, list(news.getProperties()).size());
        }
    }

    @Test
    public void dataEqualityWithPlainAndTimestampDates() {
        // Both objects carry the same id and millisecond, one as a Date and one as a Timestamp.
        // Timestamp.equals rejects a plain Date, yet equality is required in both directions.
        RemoteLogData log = new RemoteLogData();
        log.setID("1");
        log.setLogDate(new Date(1000));
        RemoteLogData stamped = new RemoteLogData();
        stamped.setID("1");
        stamped.setLogDate(new Timestamp(1000));
        assertTrue(log.equals(log) && log.equals(stamped) && stamped.equals(log));
        RemoteCategoryData category = new RemoteCategoryData();
        category.setID("c");
        category.setCreateTime(new Date(1000));
        RemoteCategoryData copy = new RemoteCategoryData();
        copy.setID("c");
        copy.setCreateTime(new Timestamp(1000));
        assertTrue(category.equals(copy) && copy.equals(category));
        // hashCode agrees as well, so the HashSet keeps a single entry.
        assertEquals(1, new HashSet<Object>(Arrays.asList(category, copy)).size());
    }

    @Test
    public void syncLog() throws Exception {
        RemoteRepository sender = manager.getRemoteRepositoryCollection(ALICE, RemoteManager.SENDER)
                .addRepository("http://a.example/", "A", "bob", "secret");
        // news is bound to article and shows to section; the section filter below relies on this.
        RemoteCategory news = sender.addCategory("news", "News", "article");
        RemoteCategory shows = sender.addCategory("shows", "Shows", "section");
        LogManager logs = manager.getLogManager(ALICE);
        logs.addLog("n1", news, 1);
        RemoteLog n2 = logs.addLog("n2", news, 1);
        RemoteLog n3 = logs.addLog("n3", shows, 1);
        RemoteLog n1 = logs.addLog("n1", news, 1);
        // BOB's entry and the type-2 entry must stay out of ALICE's type-1 lists.
        manager.getLogManager(BOB).addLog("n4", news, 1);
        logs.addLog("n5", news, 2);

        RemoteLog loaded = logs.getLog(n2.getID());
        assertEquals("n2", loaded.getContentID());
        assertEquals(news.getID(), loaded.getRemoteCategory().getID());
        // A new log starts as INITIAL, and setStatus persists the change.
        assertEquals(LogManager.INITIAL, loaded.getStatus());
        n2.setStatus(LogManager.SUCCESS);
        assertEquals(LogManager.SUCCESS, logs.getLog(n2.getID()).getStatus());
        // Log dates are overwritten by JDBC so that date order is fixed: n2 earliest, then n3,
        // then n1.
        setLogDate(n1, "2020-01-03 12:00:00");
        setLogDate(n2, "2020-01-01 12:00:00");
        setLogDate(n3, "2020-01-02 12:00:00");

        // default filters: type, user, latest entry per content and category
        LogCollection all = logs.elements(1);
        all.sortByLogdate(true);
        // Ascending by date gives n2, n3, n1. n1 appears once although it was logged twice.
        assertEquals(Arrays.asList("n2", "n3", "n1"), contents(all.logs()));
        assertEquals(Arrays.asList("n4"), contents(manager.getLogManager(BOB).elements(1).logs()));
        assertEquals(Arrays.asList("n5"), contents(logs.elements(2).logs()));
        LogCollection byContent = logs.elements(1);
        byContent.sortByContent(false);
        // Descending by content id gives n3, n2, n1.
        assertEquals(Arrays.asList("n3", "n2", "n1"), contents(byContent.logs()));
        LogCollection byStatus = logs.elements(1);
        byStatus.sortByStatus(false);
        // Descending by status puts n2, the only entry set to SUCCESS, first.
        assertEquals("n2", contents(byStatus.logs()).get(0));
        LogCollection byDate = logs.elements(1);
        // The window ends before n1's time, so only n2 and n3 fall inside it.
        byDate.filterByLogTime(timestamp("2020-01-01 00:00:00"), timestamp("2020-01-03 00:00:00"));
        byDate.sortByContent(true);
        assertEquals(Arrays.asList("n2", "n3"), contents(byDate.logs()));
        LogCollection one = logs.elements(1);
        one.filterByContent("n3");
        assertEquals(Arrays.asList("n3"), contents(one.logs()));
        LogCollection shown = logs.elements(1);
        // Only the shows category is bound to section, so only n3 matches.
        shown.filterByLocalNodeDefinition(repository.getDefinitionManager().getDefinition("section"));
        assertEquals(Arrays.asList("n3"), contents(shown.logs()));

        // paging over more than one batch, and skip
        for (int i = 0; i < 25; i++)
            logs.addLog(String.format("p%02d", i), news, 3);
        LogCollection paged = logs.elements(3);
        paged.sortByContent(true);
        List<String> rows = contents(paged.logs());
        assertEquals(25, rows.size());
        assertEquals("p24", rows.get(24));
        LogIterator it = paged.logs();
        // getSize reports 25 before any row is read.
        assertEquals(25, it.getSize());
        assertEquals("p00", it.nextRemoteLog().getContentID());
        // After one read the position is 1; skipping 5 makes it 6, so the next entry is p06. Then
        // the position is 7, and skipping 15 brings the next read to p22.
        it.skip(5);
        assertEquals(6, it.getPosition());
        assertEquals("p06", it.nextRemoteLog().getContentID());
        it.skip(15);
        assertEquals("p22", it.nextRemoteLog().getContentID());
    }

    @Test
    public void xml() throws Exception {
        // a definition with a child definition
        Document definition = new DefinitionXMLTranslatorImpl()
                .exportXML(repository.getDefinitionManager().getDefinition("article"));
        Element root = definition.getDocumentElement();
        assertEquals("node", root.getNodeName());
        assertEquals(1, root.getElementsByTagName("node").getLength());
        Element child = (Element) root.getElementsByTagName("node").item(0);
        assertEquals("caption", ((Element) child.getElementsByTagName("property").item(0)).getAttribute("name"));
        // getElementsByTagName searches all descendants, so the first property found may sit in
        // the nested node. In that case the second one is article's headline.
        Element headline = (Element) root.getElementsByTagName("property").item(0);
        if (headline.getParentNode() != root)
            headline = (Element) root.getElementsByTagName("property").item(1);
        assertEquals("headline", headline.getAttribute("name"));
        assertEquals("String", headline.getAttribute("type"));

        // a node into a template: mapped values and a default
        RemoteCategory news = manager.getRemoteRepositoryCollection(ALICE, RemoteManager.SENDER)
                .addRepository("http://a.example/", "A", "bob", "secret").addCategory("news", "News", "article");
        // The backslash paths address elements inside the template: item\title comes from
        // headline, item\source has only a default, and item\image comes from image.
        news.setPropertyMapping("item\\title", "headline");
        news.addRemoteProperty("item\\source");
        news.setDefaultMappingValue("item\\source", "wire");
        news.setPropertyMapping("item\\image", "image");
        Node content = repository.getRootNode().addNode(
                repository.getDefinitionManager().getDefinition("article"), "a1");
        content.setProperty("headline", new String[] { "Hello", "World" }, PropertyType.STRING);
        content.setProperty("image", new String[] { "aGVsbG8=" }, PropertyType.BINARY);
        // The internal DTD declares feed's id attribute as type ID, so DOM id lookups can resolve
        // the element with id node.
        Document template = parse("<!DOCTYPE feed [<!ATTLIST feed id ID #IMPLIED>]>"
                + "<feed id='node'><item><title/><source/><image/></item></feed>");
        new NodeXMLTranslatorImpl(manager, news).exportXML(content, template);
        Element item = (Element) template.getElementsByTagName("item").item(0);
        // Both headline values land inside title, each as its own value element, so the text
        // content concatenates them.
        assertEquals("HelloWorld", item.getElementsByTagName("title").item(0).getTextContent());
        assertEquals(2, ((Element) item.getElementsByTagName("title").item(0)).getElementsByTagName("value").getLength());
        // article has no source property, so the default fills the element.
        assertEquals("wire", item.getElementsByTagName("source").item(0).getTextContent());
        // The binary value is exported as the same text it was set from.
        assertEquals("aGVsbG8=", item.getElementsByTagName("image").item(0).getTextContent());

        // a binary stream whose available() counts only its first part
        RemoteCategory pictures = news.getRepository().addCategory("pictures", "Pictures", "article");
        pictures.setPropertyMapping("image", "image");
        // SequenceInputStream.available() reports only its current part. The expected output still
        // covers both parts, so the export has to read the stream to its end.
        Value split = (Value) stub(Value.class, "getType", PropertyType.BINARY, "getStream", new SequenceInputStream(
                new ByteArrayInputStream("hel".getBytes()), new ByteArrayInputStream("lo".getBytes())));
        template = parse("<!DOCTYPE feed [<!ATTLIST feed id ID #IMPLIED>]><feed id='node'><image/></feed>");
        // The proxied Node returns this Property for any property name, because the proxy ignores
        // the arguments.
        new NodeXMLTranslatorImpl(manager, pictures).exportXML((Node) stub(Node.class, "getProperty",
                stub(Property.class, "getValues", new Value[] { split })), template);
        assertEquals("aGVsbG8=", template.getElementsByTagName("image").item(0).getTextContent());

        // nested nodes with their properties
        new NodeXMLTranslatorImpl(manager, news).importXML(content,
                "<node><property name='headline'><value>Top</value></property>"
                        + "<node definition='section' name='s1'><property name='caption'><value>One</value></property>"
                        + "<node definition='section' name='s2'><property name='caption'><value>Two</value></property></node>"
                        + "</node></node>", "UTF-8");
        assertEquals("Top", content.getProperty("headline").getValues()[0].getString());
        List<Node> children = nodes(content.getNodes());
        // content had no children before the import, so exactly one child means the import added
        // only s1 at this level.
        assertEquals(1, children.size());
        assertEquals("One", children.get(0).getProperty("caption").getValues()[0].getString());
        List<Node> grandchildren = nodes(children.get(0).getNodes());
        assertEquals(1, grandchildren.size());
        assertEquals("Two", grandchildren.get(0).getProperty("caption").getValues()[0].getString());
    }

    /** Definition rows: "article" (properties headline, image, child section), "section" (property caption). */
    private void defineTypes() throws Exception {
        // Only PKID is set, so neither definition has a super definition.
        Databases.exec(ds, "insert into node_definition (PKID) values ('article')");
        Databases.exec(ds, "insert into node_definition (PKID) values ('section')");
        Databases.exec(ds, "insert into property_definition (PKID, DEFINITION_ID, TYPE, REFERENCE_TYPE, ORDERNO)"
                + " values ('headline', 'article', 1, null, 1)");
        // sections references section, which is why exporting article nests a node element. The
        // orderno values put headline before sections and image.
        Databases.exec(ds, "insert into property_definition (PKID, DEFINITION_ID, TYPE, REFERENCE_TYPE, ORDERNO)"
                + " values ('sections', 'article', 0, 'section', 2)");
        Databases.exec(ds, "insert into property_definition (PKID, DEFINITION_ID, TYPE, REFERENCE_TYPE, ORDERNO)"
                + " values ('caption', 'section', 1, null, 1)");
        Databases.exec(ds, "insert into property_definition (PKID, DEFINITION_ID, TYPE, REFERENCE_TYPE, ORDERNO)"
                + " values ('image', 'article', 2, null, 3)");
    }

    /**
     * The API offers no way to set a log's date, so the row is updated directly by its pkid.
     */
    private void setLogDate(RemoteLog log, String time) throws Exception {
        try (Connection con = ds.getConnection();
                PreparedStatement st = con.prepareStatement("update remote_log set logdate=? where pkid=?")) {
            st.setTimestamp(1, timestamp(time));
            st.setString(2, log.getID());
            st.executeUpdate();
        }
    }

    /**
     * Binds the single parameter and returns the first column of the first row, or null when no
     * row matches.
     */
    private String queryString(String sql, String param) throws Exception {
        try (Connection con = ds.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
            st.setString(1, param);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static java.sql.Timestamp timestamp(String time) {
        // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss form and throws
        // IllegalArgumentException for anything else.
        return java.sql.Timestamp.valueOf(time);
    }

    private static RemoteProperty property(RemoteCategory category, String id) {
        // This is a linear search by property id that returns null when nothing matches.
        for (Object p : list(category.getProperties()))
            if (((RemoteProperty) p).getPropertyID().equals(id))
                return (RemoteProperty) p;
        return null;
    }

    private static List<String> contents(LogIterator it) {
        List<String> result = new ArrayList<String>();
        // Draining the iterator consumes it, so a test that needs another pass asks for a new one.
        while (it.hasNext())
            result.add(it.nextRemoteLog().getContentID());
        return result;
    }

    private static List<Node> nodes(NodeIterator<?> it) {
        List<Node> result = new ArrayList<Node>();
        while (it.hasNext())
            result.add(it.nextNode());
        return result;
    }

    private static List<Object> list(Iterator<?> it) {
        List<Object> result = new ArrayList<Object>();
        while (it.hasNext())
            result.add(it.next());
        return result;
    }

    private static Document parse(String xml) throws Exception {
        // Uses a default DocumentBuilderFactory, which is not namespace-aware, and parses the
        // string's UTF-8 bytes.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** A stand-in of an interface: each named method answers the value after its name, others null. */
    private static Object stub(Class<?> type, final Object... answers) {
        // answers alternates method names and return values. The first name that matches wins,
        // arguments are ignored, and every other method returns null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2)
                if (answers[i].equals(method.getName()))
                    return answers[i + 1];
            return null;
        });
    }

    private static PassportIdentity user(final String id) {
        return new PassportIdentity() {
            private static final long serialVersionUID = 1L;

            public String getName() {
                return id;
            }

            public String getID() {
                return id;
            }

            public String getCommonname() {
                return id;
            }

            public int getType() {
                // USER is the type constant inherited from PassportIdentity.
                return USER;
            }

            public boolean isUser() {
                return true;
            }

            public boolean isOrganization() {
                return false;
            }
        };
    }
}
