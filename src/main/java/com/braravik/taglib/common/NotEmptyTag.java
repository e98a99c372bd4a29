/*
 * Reuses EmptyTag's check, with its desired outcome fixed to false in condition().
 */
package com.braravik.taglib.common;

import javax.servlet.jsp.JspException;

/**
 * 测试参数不为空。
 */
public class NotEmptyTag extends EmptyTag {
	private static final long serialVersionUID = -3384704129259800301L;
	protected boolean condition() throws JspException {
        return condition(false);
    }
}
