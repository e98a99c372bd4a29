/*
 * Returns the current date and time as a Value; the request and response are not read, so each
 * call reflects the moment of evaluation.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.repository.Value;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: CurrentDateCalculator</p>
 *
 */
public class CurrentDateCalculator extends BasicCalculator {

	/** 
	 * @see com.braravik.longcon.expression.Calculator#calc(HttpServletRequest, HttpServletResponse)
	 */
	public Value calc(HttpServletRequest request, HttpServletResponse response) throws Exception{

		// Calendar.getInstance builds a new calendar in the default time zone and locale on every
		// call, so nothing is cached between requests.
		return repository.getValueFactory().createValue(Calendar.getInstance());
	}
}
