/*
 * Runs the cms tags (unique, reference and notReference, property editor) on Spring mock page
 * contexts. start builds a repository on H2 in Oracle mode with an article definition that has a
 * title property (default "untitled") and a related property referencing article. It then stores a
 * Spring web application context holding that repository and a PropertyEditorManagerImpl as the
 * servlet context's root context. servletContext and request last for a whole test, while
 * pageContext is replaced by start and by editor, so content always reads the output of the last
 * tag only.
 */
package com.braravik.taglib.cms;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.jsp.tagext.Tag;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.impl.PropertyEditorManagerImpl;
import com.braravik.longcon.repository.impl.RepositoryImpl;

/**
 * J22-J24: the content tags on a mock page of a web application whose Spring context holds the
 * repository (H2 in Oracle mode) and the property editor manager.
 */
public class CmsTagsTest {

    /**
     * The repository the tests write nodes to; start puts this same instance into the Spring
     * context.
     */
    private RepositoryImpl repository;
    private NodeDefinition article;
    private MockServletContext servletContext = new MockServletContext();
    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockPageContext pageContext;

    /** Starts the repository and the web application context; the unique tag needs neither. */
    private void start() throws Exception {
        DataSource ds = Databases.oracle();
        // The definition row must exist before repository init, since getDefinition reads article
        // right after.
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('article', null)");
        // title has default_value 'untitled', which the definition-only editor renders below.
        Databases.exec(ds, "insert into property_definition (pkid, definition_id, type,"
                + " reference_type, orderno, default_value) values ('title', 'article', 1, null, 0,"
                + " 'untitled')");
        // related has reference_type article, so article nodes can reference each other through
        // it.
        Databases.exec(ds, "insert into property_definition (pkid, definition_id, type,"
                + " reference_type, orderno, default_value) values ('related', 'article', 9,"
                + " 'article', 1, null)");
        repository = new RepositoryImpl();
        repository.setDataSource(ds);
        repository.setDao("oracle");
        repository.setQueryManager(new InternalQueryManager());
        repository.init();
        article = repository.getDefinitionManager().getDefinition("article");

        GenericWebApplicationContext context = new GenericWebApplicationContext(servletContext);
        // Registered through a supplier, so the context serves this already initialised instance
        // instead of creating one.
        context.registerBean(Repository.class, () -> repository);
        context.registerBean(PropertyEditorManagerImpl.class);
        // refresh is needed before the context's beans can be obtained.
        context.refresh();
        // Stored under the root web application context attribute, so code with the servlet
        // context can reach the beans.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
                context);
        // With a response attached, the output the tags write can be read back through
        // getContentAsString.
        pageContext = new MockPageContext(servletContext, request, new MockHttpServletResponse());
    }

    /** J22: the cms unique tag renders its body once per request. */
    @Test
    public void uniqueRendersOncePerRequest() throws Exception {
        // No start call: the unique tag needs neither the repository nor the Spring context.
        assertEquals(Tag.EVAL_BODY_INCLUDE, unique(new MockPageContext(servletContext, request)));
        // A second page context, over a wrapper of the same request, skips the body.
        assertEquals(Tag.SKIP_BODY, unique(new MockPageContext(servletContext,
                new HttpServletRequestWrapper(request))));
    }

    /**
     * Same helper as in the taglib test, but for the cms UniqueTag and the fixed name "a".
     */
    private static int unique(MockPageContext pageContext) throws Exception {
        UniqueTag tag = new UniqueTag();
        tag.setPageContext(pageContext);
        tag.setName("a");
        return tag.doStartTag();
    }

    /** J23: reference on a referenced node (by any node, or by the node named), notReference otherwise. */
    @Test
    public void referenceTestsReferences() throws Exception {
        start();
        Node a = repository.getRootNode().addNode(article, "a");
        Node b = repository.getRootNode().addNode(article, "b");
        // a's related property now references b.
        a.setProperty("related", new String[] {b.getID()}, PropertyType.REFERENCE);
        pageContext.setAttribute("a", a);
        pageContext.setAttribute("b", b);

        // b is referenced by some node, so reference renders its body and notReference skips it.
        assertEquals(Tag.EVAL_BODY_INCLUDE, reference(new ReferenceTag(), "b", null));
        assertEquals(Tag.SKIP_BODY, reference(new NotReferenceTag(), "b", null));
        // With property set to a's ID, the question becomes whether a references b, which it does.
        assertEquals(Tag.EVAL_BODY_INCLUDE, reference(new ReferenceTag(), "b", a.getID()));
        // b does not reference itself.
        assertEquals(Tag.SKIP_BODY, reference(new ReferenceTag(), "b", b.getID()));
        // a is referenced by no node, with or without a referrer named.
        assertEquals(Tag.SKIP_BODY, reference(new ReferenceTag(), "a", null));
        // b does not reference a.
        assertEquals(Tag.SKIP_BODY, reference(new ReferenceTag(), "a", b.getID()));
        // An attribute missing from the page counts as not referenced, so notReference renders its
        // body.
        assertEquals(Tag.EVAL_BODY_INCLUDE, reference(new NotReferenceTag(), "missing", null));
    }

    /**
     * NotReferenceTag is passed as a ReferenceTag, and both run on the page context start created.
     */
    private int reference(ReferenceTag tag, String name, String property) throws Exception {
        tag.setPageContext(pageContext);
        tag.setName(name);
        tag.setProperty(property);
        return tag.doStartTag();
    }

    /**
     * J24: the editor field of a definition with its default values, of a node property with its
     * values, of an editor type with a component name and a Value[] bean, of enum entries as a
     * choice, and of propValues as a list of node IDs and strings.
     */
    @Test
    public void propertyEditorRendersField() throws Exception {
        start();
        Node a = repository.getRootNode().addNode(article, "a");
        // Two title values, one with angle brackets, to check the escaping in the output.
        a.setProperty("title", new String[] {"one", "t<2>"}, PropertyType.STRING);
        request.setAttribute("definition", article.getPropertyDefinition("title"));
        request.setAttribute("node", a);
        request.setAttribute("values", new Value[] {repository.getValueFactory().createValue("v")});

        PropertyEditorTag tag = editor();
        tag.setDefinition("definition");
        // Only doEndTag is called; the expected output shows the field named after the property
        // and filled with the definition's default.
        tag.doEndTag();
        assertEquals("<input type=\"text\" name=\"title\" value=\"untitled\"/>", content());

        tag = editor();
        tag.setName("node");
        tag.setProperty("property(title)");
        tag.setComponentName("f");
        // One input per stored value; componentName overrides the field name, and "t<2>" comes out
        // escaped as t&lt;2&gt;.
        tag.doEndTag();
        assertEquals("<input type=\"text\" name=\"f\" value=\"one\"/>"
                + "<input type=\"text\" name=\"f\" value=\"t&lt;2&gt;\"/>", content());

        tag = editor();
        tag.setPropertyEditorType("text");
        tag.setComponentName("c");
        // propValues names the request attribute holding the Value[], whose single value v fills
        // the field.
        tag.setPropValues("values");
        tag.doEndTag();
        assertEquals("<input type=\"text\" name=\"c\" value=\"v\"/>", content());

        tag = editor();
        tag.setPropertyEditorType("text");
        // The comma-separated entries become a select in their given order; propValues is read
        // here as the plain string "green", which marks that option selected.
        tag.setEnumEntry("red,green,blue");
        tag.setComponentName("colour");
        tag.setPropValues("green");
        tag.doEndTag();
        assertEquals("<select name=\"colour\"><option value=\"red\">red</option><option value="
                + "\"green\" selected=\"selected\">green</option><option value=\"blue\">blue"
                + "</option></select>", content());

        tag = editor();
        tag.setDefinition("definition");
        // Of the three comma-separated entries, the expected output has fields for x and for a's
        // ID only; y_z yields no field.
        tag.setPropValues("x," + a.getID() + ",y_z");
        tag.doEndTag();
        assertEquals("<input type=\"text\" name=\"title\" value=\"x\"/>"
                + "<input type=\"text\" name=\"title\" value=\"" + a.getID() + "\"/>", content());
    }

    /**
     * Each editor gets a fresh page context and response, so content holds only its own output,
     * while the shared request keeps the attributes set above.
     */
    private PropertyEditorTag editor() {
        PropertyEditorTag tag = new PropertyEditorTag();
        pageContext = new MockPageContext(servletContext, request, new MockHttpServletResponse());
        tag.setPageContext(pageContext);
        return tag;
    }

    private String content() throws Exception {
        return pageContext.getContentAsString();
    }
}
