/*
 * Inverts ReferenceTag: calling condition(true) renders the body only when the reference check
 * finds nothing.
 */
package com.braravik.taglib.cms;

import javax.servlet.jsp.JspException;

/**
 * 测试当前节点是否没有被其他节点引用。
 */
public class NotReferenceTag extends ReferenceTag {
	private static final long serialVersionUID = 5021549931621484475L;

	protected boolean condition() throws JspException {
        return condition(true);
    }
}
