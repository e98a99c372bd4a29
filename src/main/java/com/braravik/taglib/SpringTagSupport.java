/*
 * Lets tag subclasses reach the application's Repository bean from their page context.
 */
package com.braravik.taglib;

import com.braravik.longcon.repository.Repository;

import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Base of the tags that use the repository of the web application's Spring context.
 */
public class SpringTagSupport extends TagSupport {
    private static final long serialVersionUID = 1L;

    /**
     * Returns the Repository bean of the web application's Spring context.
     */
    protected Repository getRepository() {
        // Throws IllegalStateException when no root web context is registered; getBean fails
        // unless exactly one Repository bean, or a primary one, matches.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(
                pageContext.getServletContext()).getBean(Repository.class);
    }
}
