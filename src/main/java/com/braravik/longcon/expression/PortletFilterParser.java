package com.braravik.longcon.expression;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: filter parser for portlet requests, delegating to the servlet parser.</p>
 *
 */
public class PortletFilterParser extends ServletFilterParser {

	public PortletFilterParser(PortletRequest request,
			PortletResponse response) {
		// Both arguments are cast, so a portlet request or response that is not also a servlet one
		// throws ClassCastException here.
		super((HttpServletRequest)request, (HttpServletResponse)response);
	}

	
}
