/*
 * Entry point to remote repositories and categories. Repositories and categories can be listed,
 * optionally narrowed by direction, user and local node definition, and can be looked up by ID. It
 * also returns per-user repository collections and log managers.
 */
package com.braravik.longcon.repository.remote;

import com.braravik.longcon.repository.NodeDefinition;

import java.security.Principal;
import java.util.Iterator;

public interface RemoteManager {
	/**
	 * Direction values for the categoryDirection arguments.
	 */
	public static final int RECEIVER = 0;
	public static final int SENDER = 1;
	
	public Iterator getRepositories(int categoryDirection);
	public Iterator getRepositories();
	public RemoteRepository getRepository(String id);
	public Iterator<? extends RemoteCategory> getAllCategories();
	public Iterator getAllCategories(int categoryDirection);
	
	
	public Iterator getAllCategories(int categoryDirection,Principal user);
	
	
	public RemoteCategory getCategory(String id);
	public Iterator getAllCategories(int categoryDirection, Principal user,NodeDefinition definition);
	
	public RepositoryCollection getRemoteRepositoryCollection(Principal user,int categoryDirection);
	
	public LogManager getLogManager(Principal user);
}
