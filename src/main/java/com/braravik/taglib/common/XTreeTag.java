/*
 * Collects the four item values while the tag body runs and writes them quoted as one script call
 * when the tag ends.
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.struts.taglib.TagUtils;

/**
 * XTree item tag. Its action, icon, open-icon and text tags find it under the page attribute
 * com.braravik.taglib.xtree and set their trimmed bodies on it; at its end it writes the item as
 * the script expression new WebFXTreeItem(sText, sAction, null, sIcon, sOpenIcon).
 */
public class XTreeTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;

	private static final String XTREE = "com.braravik.taglib.xtree";

	private String sAction;

	private String sIcon;

	private String sOpenIcon;

	private String sText;

	public int doStartTag() throws JspException {
		pageContext.setAttribute(XTREE, this);
		// The body is buffered and never written out, so only the nested tags' effect on the
		// fields reaches the page.
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		// The nested tags ran during the body, so the attribute can be removed before the output
		// is written.
		pageContext.removeAttribute(XTREE);
		StringBuffer buf = new StringBuffer("new WebFXTreeItem(");
		buf.append(quote(sText)).append(", ");
		buf.append(quote(sAction)).append(", null, ");
		buf.append(quote(sIcon)).append(", ");
		buf.append(quote(sOpenIcon)).append(")");
		TagUtils.getInstance().write(pageContext, buf.toString());

		// Reset so a reused tag instance does not carry these values into its next use.
		sAction = null;
		sIcon = null;
		sOpenIcon = null;
		sText = null;
		return EVAL_PAGE;
	}

	/**
	 * A script string literal of the value, or null when it is not set.
	 */
	private static String quote(String value) {
		// An unset value becomes the bare null keyword, not a quoted string.
		if (value == null)
			return "null";
		StringBuffer buf = new StringBuffer("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Quotes and backslashes are escaped and line breaks written as \n or \r, so a'b\c
			// becomes 'a\'b\\c' and the literal stays on one line.
			if (c == '\'' || c == '\\')
				buf.append('\\').append(c);
			else if (c == '\n')
				buf.append("\\n");
			else if (c == '\r')
				buf.append("\\r");
			else
				buf.append(c);
		}
		return buf.append('\'').toString();
	}

	public void setSAction(String sAction) {
		this.sAction = sAction;
	}

	public void setSIcon(String sIcon) {
		this.sIcon = sIcon;
	}

	public void setSOpenIcon(String sOpenIcon) {
		this.sOpenIcon = sOpenIcon;
	}

	public void setSText(String sText) {
		this.sText = sText;
	}
}
