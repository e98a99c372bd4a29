/*
 * Hands its trimmed body text to the enclosing XTreeTag as its open icon. The XTreeTag is found in
 * page scope; if it is absent, the body is dropped unwritten.
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * XTree SOpenIcon标签。
 */
public class XTreeSOpenIconTag extends BodyTagSupport {

	private static final long serialVersionUID = -4194175326642307054L;
	
	public int doEndTag() throws JspException {
		XTreeTag xtreeTag = (XTreeTag)pageContext.getAttribute("com.braravik.taglib.xtree");
		if (xtreeTag != null) {
			xtreeTag.setSOpenIcon(bodyContent.getString().trim());
		}
		return EVAL_PAGE;
	}
}
