/*
 * Tests drive each common tag by hand on one shared mock page context, calling setPageContext,
 * then the setters, then doStartTag or doEndTag in container order. Everything the tags write in
 * one test collects in the same page output, so each test checks one joined string at the end. The
 * helpers compare, empty and end hold the setup shared by tags of a common type.
 */
package com.braravik.taglib.common;

import static org.junit.Assert.assertEquals;

import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import com.braravik.taglib.CompareTagBase;

/**
 * J25-J29: the common tags on a mock page.
 */
public class CommonTagsTest {

    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockHttpServletResponse response = new MockHttpServletResponse();
    /**
     * The request and response are bound into this page context, so parameters set on request
     * reach the tags and getContentAsString returns what they wrote.
     */
    private MockPageContext pageContext = new MockPageContext(new MockServletContext(), request,
            response);

    /** J25: a bean URL-encoded, in UTF-8 unless encode names another charset. */
    @Test
    public void encodeWritesEncodedBean() throws Exception {
        pageContext.setAttribute("text", "a b&\u4e2d");
        EncodeTag tag = new EncodeTag();
        tag.setPageContext(pageContext);
        tag.setName("text");
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        tag = new EncodeTag();
        tag.setPageContext(pageContext);
        tag.setName("text");
        tag.setEncode("GBK");
        tag.doStartTag();
        // The first tag writes the UTF-8 form and the second the GBK form: space becomes +, &
        // becomes %26, and the CJK character takes three bytes (%E4%B8%AD) in UTF-8 but two
        // (%D6%D0) in GBK.
        assertEquals("a+b%26%E4%B8%ADa+b%26%D6%D0", pageContext.getContentAsString());
    }

    /** J26: equal passes only equal values, notEqual only different ones. */
    @Test
    public void equalComparesValues() throws Exception {
        // The compare tags read parameter p from the request, so "10" matches it and "9" does not.
        request.setParameter("p", "10");
        assertEquals(Tag.EVAL_BODY_INCLUDE, compare(new EqualTag(), "10"));
        assertEquals(Tag.SKIP_BODY, compare(new EqualTag(), "9"));
        assertEquals(Tag.SKIP_BODY, compare(new NotEqualTag(), "10"));
        assertEquals(Tag.EVAL_BODY_INCLUDE, compare(new NotEqualTag(), "9"));
    }

    private int compare(CompareTagBase tag, String value) throws Exception {
        tag.setPageContext(pageContext);
        tag.setParameter("p");
        tag.setValue(value);
        return tag.doStartTag();
    }

    /** J27: empty passes a blank bean, notEmpty one with text. */
    @Test
    public void emptyTestsBeans() throws Exception {
        pageContext.setAttribute("blank", "");
        pageContext.setAttribute("text", "x");
        assertEquals(Tag.EVAL_BODY_INCLUDE, empty(new EmptyTag(), "blank"));
        assertEquals(Tag.EVAL_BODY_INCLUDE, empty(new NotEmptyTag(), "text"));
    }

    /**
     * NotEmptyTag can be passed here only because it is an EmptyTag subtype, so one helper serves
     * both.
     */
    private int empty(EmptyTag tag, String name) throws Exception {
        tag.setPageContext(pageContext);
        tag.setName(name);
        return tag.doStartTag();
    }

    /** J28: the body as plain text, cut to length when it is set. */
    @Test
    public void filterHtmlWritesText() throws Exception {
        FilterHtmlTag tag = new FilterHtmlTag();
        end(tag, "<p>Hello <b>world</b></p>");
        tag.setLength("5");
        // With length 5, "Hello world" is cut to "Hello".
        end(tag, "<p>Hello <b>world</b></p>");
        // the length is not kept for the next use
        end(tag, "<i>again</i>");
        assertEquals("Hello worldHelloagain", pageContext.getContentAsString());
    }

    /** J29: an xtree item from its text, action, icon and open-icon tags. */
    @Test
    public void xtreeWritesItem() throws Exception {
        XTreeTag tree = new XTreeTag();
        tree.setPageContext(pageContext);
        tree.doStartTag();
        // Text is trimmed and its single quote escaped as \', while its markup stays as it is.
        end(new XTreeTextTag(), " It's <b>news</b> ");
        end(new XTreeActionTag(), "list.do?id=1");
        end(new XTreeIconTag(), "folder.png");
        // The newlines around the open-icon body are dropped.
        end(new XTreeSOpenIconTag(), "\nopen.png\n");
        tree.doEndTag();
        // The tree tag is reused, and the second item prints null for its unset parts, so no
        // values from the first item remain.
        tree.doStartTag();
        end(new XTreeTextTag(), "plain");
        tree.doEndTag();
        assertEquals("new WebFXTreeItem('It\\'s <b>news</b>', 'list.do?id=1', null, 'folder.png',"
                + " 'open.png')new WebFXTreeItem('plain', null, null, null, null)",
                pageContext.getContentAsString());
    }

    private void end(BodyTagSupport tag, String body) throws Exception {
        tag.setPageContext(pageContext);
        // The body wraps the same response, so tag output joins the page output.
        tag.setBodyContent(new MockBodyContent(body, response));
        tag.doEndTag();
    }
}
