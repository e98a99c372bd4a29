/*
 * Remote repositories that can be added with a URL, a name and credentials, looked up by URL,
 * removed and iterated.
 */
package com.braravik.longcon.repository.remote;

import java.util.Iterator;

public interface RepositoryCollection {
	public RemoteRepository addRepository(String url,String displayName,String username,String password);
	public RemoteRepository getRepository(String url);
	public void removeRepository(RemoteRepository repository);
	public Iterator elements();
}
