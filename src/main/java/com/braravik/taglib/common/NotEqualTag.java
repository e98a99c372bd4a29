/*
 * Passes the pair -1, 1 to the inherited two-argument condition check, where EqualTag passes 0, 0.
 */
package com.braravik.taglib.common;

import com.braravik.taglib.CompareTagBase;

import javax.servlet.jsp.JspException;

public class NotEqualTag extends CompareTagBase {
    private static final long serialVersionUID = -7697746089736705266L;

    protected boolean condition() throws JspException {
        return condition(-1, 1);
    }
}
