/*
 * Struts conditional tag that renders its body only once per request for each name.
 * condition(false) checks the innermost request for an attribute with that name, sets it on first
 * sight and succeeds only then, so later tags with the same name skip their bodies. A missing name
 * attribute raises a JspException.
 */
package com.braravik.taglib.cms;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.TagUtils;
import org.apache.struts.taglib.logic.ConditionalTagBase;

/**
 * 只在页面呈现一次。
 */
public class UniqueTag extends ConditionalTagBase {
	private static final long serialVersionUID = 1439739408888547884L;

	protected boolean condition() throws JspException {
        return condition(false);
    }

    /**
     * @see org.apache.struts.taglib.logic.ConditionalTagBase#condition(boolean)
     */
    protected boolean condition(boolean desired) throws JspException {
        if (name == null) {
            JspException e =
                new JspException(
					messages.getMessage("empty.noNameAttribute"));
            TagUtils.getInstance().saveException(pageContext, e);
            throw e;
        }

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // Walk down the wrappers so the marker lives on the base request that all wrappers share.
        while (request instanceof HttpServletRequestWrapper)
        	request = (HttpServletRequest) ((HttpServletRequestWrapper) request).getRequest();
        	
	    boolean empty = false;
	    Object marker = request.getAttribute(name);

        if (marker != null) {
            empty=true;
        } else {
            empty=false;
            // The stored value is the name itself; only its presence matters, so an attribute set
            // elsewhere under that name also hides the body.
            request.setAttribute(name, name);
        }

        if (empty == desired)
            return (true);
        else
            return (false);
    }
}
