/*
 * The constructor takes a servlet request and response but keeps neither; the class holds no state
 * and has no methods.
 */
package com.braravik.longcon.expression;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: filter parser for servlet requests.</p>
 *
 */
public class ServletFilterParser {

	public ServletFilterParser(HttpServletRequest request,
			HttpServletResponse response) {
	}

}
