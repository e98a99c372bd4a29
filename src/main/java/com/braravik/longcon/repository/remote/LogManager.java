/*
 * Creates and looks up remote logs, each linking a node (given as an object or an ID) to a remote
 * category with a status. elements(status) returns a collection that can be filtered and sorted.
 */
package com.braravik.longcon.repository.remote;

import com.braravik.longcon.repository.Node;

public interface LogManager {
	/**
	 * Status codes for the int status that addLog and elements take.
	 */
	public static final int INITIAL = 0;
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;
	public static final int NODEDELETED = 3;
	public static final int NOQUOTA = 4;
	public static final int NOPERMISSION = 5;
	public RemoteLog addLog(Node node,RemoteCategory category,int status);
	public RemoteLog addLog(String nodeId,RemoteCategory category,int status);
	public RemoteLog getLog(String id);
	public LogCollection elements(int status);
}
