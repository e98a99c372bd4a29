/*
 * Builds a string Value of weekPt plus a date string. A Date request attribute wins and is
 * formatted as yyyy-MM-dd; otherwise the dateParameter request parameter is used as given; today's
 * date is used only when the try throws.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.repository.Value;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: WeekDateParameterCalculator</p>
 *
 */
public class WeekDateParameterCalculator extends BasicCalculator {
	
	private static final String REQUEST_DATE_PARAMETER = "com.braravik.longcon.dateParameter";
	
	/** 
	 * @see com.braravik.longcon.expression.Calculator#calc(HttpServletRequest, HttpServletResponse)
	 */
	public Value calc(HttpServletRequest request, HttpServletResponse response) 
	throws Exception {
		// A new formatter is created on each call because SimpleDateFormat holds mutable state and
		// is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {

			Date datePara = null;
			String strDate = "";
			
			// A non-Date attribute under this key makes the cast throw, which sends control to the
			// fallback below.
			if(request.getAttribute(REQUEST_DATE_PARAMETER) != null){
				datePara = (Date)request.getAttribute(REQUEST_DATE_PARAMETER);
				strDate = df.format(datePara);
			}else{
				// The text is not parsed or validated; a missing parameter makes append add null,
				// so the key becomes weekPtnull.
				strDate = request.getParameter("dateParameter");
			}

			StringBuffer buf = new StringBuffer("weekPt");
			buf.append(strDate);
			
			return repository.getValueFactory().createValue(buf.toString());
		
		} catch (Exception e) {
			// Catches any exception from the try, including one from createValue, and uses the
			// current date in the same pattern.
			StringBuffer buf = new StringBuffer("weekPt");
			buf.append(df.format(new Date()));

			return repository.getValueFactory().createValue(buf.toString());
			
		}
	}

}
