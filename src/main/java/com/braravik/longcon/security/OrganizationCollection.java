/*
 * Declares an organization query assembled by successive calls that add keywords, equality pairs,
 * filters by area, industry code, parent group, property value or create-time range, and orderings
 * by create time, name, update time or click count. Matches are then read through results(),
 * either without bounds or as a window set by start and size. filterByParentGroup comes in two
 * overloads, one of which also takes a definition id.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.Value;

import java.util.Date;

public interface OrganizationCollection {
	void addKeyword(String keyword);
	void filterByArea(Node area);
	void filterBySiccode(Node siccode);
	void filterByParentGroup(Group parent,boolean expand,String defid);
	void filterByParentGroup(Group parent,boolean expand);
	void filterByCreateTime(Date start,Date end);
	void orderByCreateTime(boolean asc);
	void orderByOrgName(boolean asc);
	void orderByUpdateTime(boolean asc);
	void sortByClickCount(boolean asc);
	/**
	 * Returns the matches as an OrganizationIterator, with start and size bounding the window; the
	 * no-argument overload below takes no bounds.
	 */
	OrganizationIterator results(int start,int size);
	OrganizationIterator results();
	void filterByProperty(PropertyDefinition propDef,Value value);
	void addEqual(String key,Object value);
	void filterByGroupNotSelf(Group group);
}
