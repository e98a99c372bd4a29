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
	 * Same as the two-argument form, with the local category (a node definition ID) the new
	 * category is bound to.
	 */
	public RemoteCategory addCategory(String categoryId,String displayName,String localCategory);
	public void remove(RemoteCategory category);
	public RemoteCategory getCategory(String categoryId);
	public RemoteCategory getCategory(String localCategory,String categoryId);
	public String getUsername();
	public String getPassword();
	public String getID();
}
