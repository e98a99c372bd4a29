/*
 * Resolves the content node for the request as a Value, looking first at a request attribute and
 * then at the contentId parameter, and returns null when neither yields a node.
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
 * <p>Description: CurrentNodeCalculator</p>
 *
 */
public class CurrentNodeCalculator extends BasicCalculator {
	
	private static final String REQUEST_CONTENT = "com.braravik.longcon.Content";
	
	public Value calc(HttpServletRequest request, HttpServletResponse response) 
	throws Exception {
		Node node = null;
		// The attribute takes precedence over the parameter; a non-Node value under this key makes
		// the cast throw ClassCastException.
		node = (Node)request.getAttribute(REQUEST_CONTENT);
		if(node == null)
			node = getRepository().getNode(request.getParameter("contentId"));
		// Returns null rather than a Value when the repository lookup also gives null.
		if(node == null)
			return null;
		return getRepository().getValueFactory().createValue(node);

	}

}
