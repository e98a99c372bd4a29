/*
 * Hands its trimmed body text to the enclosing XTreeTag as its action. The XTreeTag is found in
 * page scope; if it is absent, the body is dropped unwritten.
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * XTree Action标签。
 */
public class XTreeActionTag extends BodyTagSupport {

	private static final long serialVersionUID = 1497843910667379688L;
	
	public int doEndTag() throws JspException {
		XTreeTag xtreeTag = (XTreeTag)pageContext.getAttribute("com.braravik.taglib.xtree");
		if (xtreeTag != null) {
			xtreeTag.setSAction(bodyContent.getString().trim());
		}
		return EVAL_PAGE;
	}
}
