package com.braravik.longcon.expression;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: filter parser for servlet requests, holding the request and response
 * that the calculators are given.</p>
 *
 */
public class ServletFilterParser {

	private HttpServletRequest request;

	private HttpServletResponse response;

	public ServletFilterParser(HttpServletRequest request,
			HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

}
