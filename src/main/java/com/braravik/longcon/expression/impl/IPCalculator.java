/*
 * Wraps the client address that the servlet container reports into a string Value.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.repository.Value;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IPCalculator extends BasicCalculator {

	@Override
	public Value calc(HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// Behind a proxy, getRemoteAddr gives the proxy's address, not the end client's.
		return repository.getValueFactory().createValue(request.getRemoteAddr()); 
	}

	
}
