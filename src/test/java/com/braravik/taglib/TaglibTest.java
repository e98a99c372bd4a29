/*
 * Checks that the unique tag renders its body once per name per request, even through a wrapped
 * request, and that the tag library descriptors declare tags a container can load. That means each
 * tag-class is a Tag with a public no-argument constructor and a bean setter for every declared
 * attribute, and together the descriptors name 16 distinct tag classes.
 */
package com.braravik.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * J22 (unique) and the tag library descriptors.
 */
public class TaglibTest {

    /** J22: the body of the first unique tag of a name renders, later ones of that name do not. */
    @Test
    public void uniqueRendersOncePerRequest() throws Exception {
        // One request backs every page context below, so whatever marks the first rendering must
        // live on the request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockServletContext servletContext = new MockServletContext();
        assertEquals(Tag.EVAL_BODY_INCLUDE, unique(new MockPageContext(servletContext, request), "a"));
        assertEquals(Tag.SKIP_BODY, unique(new MockPageContext(servletContext, request), "a"));
        // a wrapped request reaches the same marker
        assertEquals(Tag.SKIP_BODY, unique(new MockPageContext(servletContext,
                new HttpServletRequestWrapper(request)), "a"));
    }

    /**
     * A new tag on each call, so a skipped body can't come from state left on one tag instance.
     */
    private static int unique(MockPageContext pageContext, String name) throws Exception {
        UniqueTag tag = new UniqueTag();
        tag.setPageContext(pageContext);
        tag.setName(name);
        return tag.doStartTag();
    }

    /**
     * The descriptors declare tags a JSP container can load: each tag class is a Tag with a
     * setter for each attribute, and every tag of every package is declared.
     */
    @Test
    public void descriptorsDeclareLoadableTags() throws Exception {
        Set<String> classes = new HashSet<String>();
        for (String tld : new String[] {"taglib", "cms", "common"}) {
            // A descriptor missing from the classpath fails with its name as the message.
            InputStream in = getClass().getResourceAsStream("/META-INF/" + tld + ".tld");
            assertNotNull(tld, in);
            NodeList tags = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("tag");
            for (int i = 0; i < tags.getLength(); i++) {
                Element tag = (Element) tags.item(i);
                Class<?> tagClass = Class.forName(text(tag, "tag-class"));
                assertTrue(tagClass.getName(), Tag.class.isAssignableFrom(tagClass));
                // Containers create tags reflectively, so this needs a public no-argument
                // constructor.
                tagClass.newInstance();
                classes.add(tagClass.getName());
                Set<String> setters = new HashSet<String>();
                // Attribute names must match bean property names; for example an attribute name
                // needs a setName method.
                for (PropertyDescriptor pd : Introspector.getBeanInfo(tagClass).getPropertyDescriptors()) {
                    if (pd.getWriteMethod() != null)
                        setters.add(pd.getName());
                }
                NodeList attributes = tag.getElementsByTagName("attribute");
                for (int j = 0; j < attributes.getLength(); j++) {
                    String name = text((Element) attributes.item(j), "name");
                    assertTrue(tagClass.getName() + "." + name, setters.contains(name));
                }
            }
        }
        // Distinct classes across all three descriptors; the set counts a class declared twice
        // only once.
        assertEquals(16, classes.size());
    }

    private static String text(Element element, String child) {
        // Trimmed text of the first child element of that name; a missing child throws
        // NullPointerException.
        return element.getElementsByTagName(child).item(0).getTextContent().trim();
    }
}
