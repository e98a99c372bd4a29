/*
 * One property of a remote category: its ID, its display name, the local property it binds to, its
 * editor type and its default value.
 */
package com.braravik.longcon.repository.remote;

public interface RemoteProperty {
	public String getPropertyID();
	public String getDisplayName();
	public void setDisplayName(String str);
	public String getBindingProperty();
	public void setBindingProperty(String bindingPropertyID);
	public String getPropertyEditorType();
	public void setPropertyEditorType(String propertyEditorTypeID);
	public void setDefaultValue(String defaultValue);
	public String getDefaultValue();
}
