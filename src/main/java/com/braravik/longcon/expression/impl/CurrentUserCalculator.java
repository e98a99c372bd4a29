/*
 * Turns the request's authenticated principal into a node Value, or returns null for a request
 * with no principal.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Value;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: CurrentUserCalculator</p>
 *
 */
public class CurrentUserCalculator extends BasicCalculator {
	public Value calc(HttpServletRequest request, HttpServletResponse response) 
	throws Exception {
		if(request.getUserPrincipal() == null)
			return null;
		// The cast requires the principal object itself to be a Node; any other principal type
		// throws ClassCastException out of calc.
		return repository.getValueFactory().createValue((Node)request.getUserPrincipal());
	}
}
