/*
 * Returns the raw text of one request parameter as a Value, with no parsing, trimming or default.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.repository.Value;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: ParameterCalculator</p>
 *
 */
public class ParameterCalculator extends BasicCalculator {
	
	private static final String REQUEST_PARAMETER = "com.braravik.longcon.parameter";
	
	/** 
	 * @see com.braravik.longcon.expression.Calculator#calc(HttpServletRequest, HttpServletResponse)
	 */
	public Value calc(HttpServletRequest request, HttpServletResponse response) 
	throws Exception {
		// If the parameter repeats, getParameter returns its first value; if it is missing, null
		// goes to createValue unchanged.
		return repository.getValueFactory().createValue(request.getParameter(REQUEST_PARAMETER));
	}

}
