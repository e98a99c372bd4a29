/*
 * Declares a queryable set of memberships. Filter methods narrow it by member, validity, apply or
 * expiring date range, organisation creator, area or classification node, workflow activity, item
 * type, keyword, points range or exact points, and reason. Each sort method takes a descending
 * flag, and iterator returns the result as a MembershipIterator.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.workflow.Activity;

import java.security.Principal;
import java.util.Date;

public interface MembershipCollection {	
	void filterByMember(Principal member);
	void filterByValidItem(boolean hasValidItem); 
	void filterByApplyDate(Date beginDate, Date endDate);
	void filterByExpiringDate(Date beginDate, Date endDate);
	void filterByOrgCreator(String orgCreator);
	void filterByOrgArea(Node orgAreaNode);
	void filterByOrgSiccode(Node siccodeNode);
	void filterByState(Activity activity);
	void filterByItemType(int itemType);
	void filterByKeywordAndType(String keyword, int keywordType);
	void filterByPoints(int minPoints, int maxPoints);
	void filterByPoints(int points);
	void filterByReason(String reason);
	void sortByExpiringDate(boolean desc);
	void sortByCreateDate(boolean desc);
	void sortByApplyDate(boolean desc);
	void sortByPoints(boolean desc);
	MembershipIterator iterator();
	void sortByClickCount(boolean b);
}
