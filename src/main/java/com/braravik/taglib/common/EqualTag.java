/*
 * Passes the pair 0, 0 to the inherited two-argument condition check, where NotEqualTag passes -1,
 * 1.
 */
package com.braravik.taglib.common;

import com.braravik.taglib.CompareTagBase;

import javax.servlet.jsp.JspException;

public class EqualTag extends CompareTagBase {
    private static final long serialVersionUID = -8774815393237386064L;

    protected boolean condition() throws JspException {
        return condition(0, 0);
    }
}
