/*
 * Range iterator over logs that also returns typed RemoteLog entries and accepts a fetch size.
 */
package com.braravik.longcon.repository.remote;

import com.braravik.common.util.RangeIterator;

public interface LogIterator extends RangeIterator<Object> {
	public void setFetchSize(long fetchSize); 
	public RemoteLog nextRemoteLog();
}
