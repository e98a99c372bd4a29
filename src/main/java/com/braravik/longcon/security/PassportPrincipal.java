/*
 * Joins User and Organization in one type and declares again the points, expiry, register and
 * last-modified date methods, which User already has with the same signatures.
 */
package com.braravik.longcon.security;

import java.util.Date;

public interface PassportPrincipal extends User,Organization {
	
	int getPoints();

	
	void addPoints(int points);

	
	void setPoints(int points);

	
	void setExpiringDate(Date date);

	
	Date getExpiringDate();

	
	Date getRegisterDate();

	
	Date getLastModifiedDate();

}
