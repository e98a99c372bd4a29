package com.braravik.longcon.repository.remote;

import com.braravik.common.util.RangeIterator;

public interface RemoteRepository {
	public String getURL();
	public int getType();
	public String getDisplayName();
	public void setDisplayName(String name);
	public RangeIterator getCategories();
	public RemoteCategory addCategory(String categoryId,String displayName);
	/**
	 * Same as the two-argument form, with a description added.
	 */
	public RemoteCategory addCategory(String categoryId,String displayName,String description);
	public void remove(RemoteCategory category);
	public RemoteCategory getCategory(String categoryId);
	public RemoteCategory getCategory(String categoryId,String propertyId);
	public String getUsername();
	public String getPassword();
	public String getID();
}
