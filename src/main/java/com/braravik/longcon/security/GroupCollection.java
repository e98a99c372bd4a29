/*
 * Declares a group query that takes keywords and name filters and yields its results as a
 * GroupIterator.
 */
package com.braravik.longcon.security;

public interface GroupCollection {
	void addKeyword(String keyword);
	GroupIterator groups();
	void filterByOrgName(String name);
	void filterByGroup(String name);
}
