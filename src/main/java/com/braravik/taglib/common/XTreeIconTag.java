/*
 * Hands its trimmed body text to the enclosing XTreeTag as its icon. The XTreeTag is found in page
 * scope; if it is absent, the body is dropped unwritten.
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * XTree SIcon标签。
 */
public class XTreeIconTag extends BodyTagSupport {

	private static final long serialVersionUID = -1269800646008792870L;
	
	public int doEndTag() throws JspException {
		XTreeTag xtreeTag = (XTreeTag)pageContext.getAttribute("com.braravik.taglib.xtree");
		if (xtreeTag != null) {
			xtreeTag.setSIcon(bodyContent.getString().trim());				
		}
		return EVAL_PAGE;
	}
}
