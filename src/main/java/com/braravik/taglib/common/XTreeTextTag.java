/*
 * Hands its trimmed body text to the enclosing XTreeTag as its text. The XTreeTag is found in page
 * scope; if it is absent, the body is dropped unwritten.
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * XTree Text标签。
 */
public class XTreeTextTag extends BodyTagSupport {

	private static final long serialVersionUID = 4900995580124529441L;
	
	public int doEndTag() throws JspException {
		XTreeTag xtreeTag = (XTreeTag)pageContext.getAttribute("com.braravik.taglib.xtree");
		if (xtreeTag != null) {
			xtreeTag.setSText(bodyContent.getString().trim());
		}		
		return EVAL_PAGE;
	}
}
