package com.braravik.longcon.expression;

import com.braravik.longcon.repository.Value;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: Calculator is used to carry out a exp segment to a value, namely
 * this is the worker interface.</p>
 *
 */
public interface Calculator {
	/**
	 * calculate a segment 
	 * 
	 * @param request request from server agent
	 * @param response response from server agent
	 * @return result value
	 */
	Value calc(HttpServletRequest request,HttpServletResponse response) throws Exception;
}
