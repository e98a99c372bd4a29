/*
 * One log entry, with an ID, content ID, remote category, log date and a settable status.
 */
package com.braravik.longcon.repository.remote;

import java.util.Date;

public interface RemoteLog {
	public String getID();
	public int getStatus();
	public String getContentID();
	public void setStatus(int status);
	public RemoteCategory getRemoteCategory();
	
	public Date getLogDate();
}
