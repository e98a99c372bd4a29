/*
 * Serializable description of one property of a remote category: its key within that category,
 * display name, the local property it is bound to, an editor type and a default value. Four of
 * these fields decide equality through a null-safe string comparison.
 */
package com.braravik.longcon.repository.remote.data;

import java.io.Serializable;

public class RemotePropertyData implements Serializable {
	private static final long serialVersionUID = 6567124541588953723L;
	private String remoteCategoryID;
	private String remoteCategoryProperty;
	private String displayName;
	private String boundProperty;
	private String editorType;
	private String defaultValue;

	public void setRemoteCategoryID(String remoteCategoryID) {
		this.remoteCategoryID = remoteCategoryID;
	}

	public String getRemoteCategoryID() {
		return remoteCategoryID;
	}

	public void setRemoteCategoryProperty(String remoteCategoryProperty) {
		this.remoteCategoryProperty = remoteCategoryProperty;
	}

	public String getRemoteCategoryProperty() {
		return remoteCategoryProperty;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setBoundProperty(String boundProperty) {
		this.boundProperty = boundProperty;
	}

	public void setEditorType(String editorType) {
		this.editorType = editorType;
	}
	
	public void setDefaultValue(String defaultValue){
		this.defaultValue=defaultValue;
	}

	public String getBoundProperty() {
		return boundProperty;
	}

	public String getEditorType() {
		return editorType;
	}
	
	public String getDefaultValue(){
		return defaultValue;
	}
	/**
	 * Equal when remoteCategoryID, remoteCategoryProperty, displayName and boundProperty all match
	 * under stringCompare. editorType and defaultValue are ignored, so two entries that differ
	 * only in editor or default compare equal. Null or another type gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RemotePropertyData) {
			if (obj != null) {
				RemotePropertyData data = (RemotePropertyData) obj;
				if (!(stringCompare(remoteCategoryID, data
						.getRemoteCategoryID())
						&& stringCompare(remoteCategoryProperty, data
								.getRemoteCategoryProperty())
						&& stringCompare(displayName, data.getDisplayName())
						&& stringCompare(boundProperty, data
								.getBoundProperty())))
					return false;
			} else {
				if (this == null)
					return true;
				else
					return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Null-safe match: null equals only null, and non-null strings compare with String.equals.
	 */
	public boolean stringCompare(String str1, String str2) {
		if ((str1 == null && str2 == null)
				|| (str1 != null && str1.equals(str2)))
			return true;
		else
			return false;
	}
}
