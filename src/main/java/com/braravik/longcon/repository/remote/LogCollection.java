/*
 * Query over remote logs that filters by log time range, content condition or local node
 * definition and sorts by date, content or status.
 */
package com.braravik.longcon.repository.remote;

import com.braravik.longcon.repository.NodeDefinition;

import java.util.Date;

public interface LogCollection {
	public void filterByLogTime(Date fromDate,Date toDate);
	public void filterByContent(String condition);
	public void filterByLocalNodeDefinition(NodeDefinition definition);
	public void sortByLogdate(boolean desc);
	public void sortByContent(boolean desc);
	public void sortByStatus(boolean desc);
	public LogIterator logs();
}
