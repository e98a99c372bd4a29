/*
 * A category on a remote repository and its binding to a local node definition. It holds a display
 * name, a description, a create date and a last-update time. Each remote property ID maps to a
 * local binding ID and can carry a default mapping value. Flags record whether the category is
 * updated and matched automatically.
 */
package com.braravik.longcon.repository.remote;

import com.braravik.longcon.repository.NodeDefinition;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public interface RemoteCategory {
	public String getID();
	public RemoteRepository getRepository();
	public String getCategoryID();
	public String getDisplayName();
	public void setDisplayName(String name);
	public void setCreateDate(Date createDate);
	public Date getCreateDate();
	public void setLastUpdateTime(Date lastUpdateDate);
	public Date getLastUpdateTime();
	public String getDescription();
	public void setDescription(String description);
	public NodeDefinition getBindingCategory();
	public void setBindingCategory(NodeDefinition def);
	public RemoteProperty setPropertyMapping(String propertyID,String bindingID);
	public RemoteProperty addRemoteProperty(String propertyID);
	public void removeRemoteProperty(String propertyID);
	public String getPropertyMapping(String propertyID);
	public void setDefaultMappingValue(String propertyID,String value);
	public void removeDefaultMappingValue(String propertyID);
	public String getDefaultMappingValue(String propertyID);
	public boolean isAutoUpdated();
	public void setAutoUpdated(boolean autoUpdated);
	public Iterator getProperties();
	
	public boolean isAutoMatched();
	
	public void setAutoMatched(boolean matched);
	
	public Map getDefaultValues();
}
