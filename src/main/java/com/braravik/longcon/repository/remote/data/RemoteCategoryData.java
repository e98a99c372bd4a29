/*
 * Serializable value holder for one remote category row: identifiers, display text, the bound
 * local category, timestamps, update and match flags, and an integer type, each read and written
 * through plain accessors. Equality is value-based over most fields, while the hash uses the ID
 * alone, so objects that compare equal always hash the same.
 */
package com.braravik.longcon.repository.remote.data;

import java.io.Serializable;
import java.util.Date;

public class RemoteCategoryData implements Serializable {

	/**
	 * A fixed serial version keeps existing serialized instances readable as long as this value
	 * stays unchanged.
	 */
	private static final long serialVersionUID = 8017802184984052291L;

	private String ID;

	private String categoryID;

	private String remoteID;

	private String displayName;

	private String description;

	private Date createTime;

	private String bindingCategory;

	private boolean autoUpdate;

	private Date lastUpdateTime;
	
	private int type;
	
	private boolean autoMatch;

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getID() {
		return ID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public void setRemoteID(String remoteID) {
		this.remoteID = remoteID;
	}

	public String getRemoteID() {
		return remoteID;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setBindingCategory(String bindingCategory) {
		this.bindingCategory = bindingCategory;
	}

	public String getBindingCategory() {
		return bindingCategory;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setType(int type) {
		this.type = type;
	}


	public int getType() {
		return type;
	}

	public void setAutoMatch(boolean autoMatch) {
		this.autoMatch = autoMatch;
	}

	public boolean isAutoMatch() {
		return autoMatch;
	}

	/**
	 * Two instances are equal when their six string fields match under stringCompare, both
	 * timestamps match, and their autoUpdate flags agree. type and autoMatch are not compared, so
	 * objects that differ only in those fields count as equal.
	 */
	@Override
	public boolean equals(Object anObj) {
		if (this == anObj)
			return true;
		// instanceof is false for null, so a null argument reaches the final else and returns
		// false, as does any other type.
		if (anObj instanceof RemoteCategoryData) {
			if (anObj != null) {
				RemoteCategoryData data = (RemoteCategoryData) anObj;
				// Dates compare by their millisecond values, so a Timestamp matches a plain Date.
				if (!(stringCompare(ID, data.getID())
						&& stringCompare(categoryID, data.getCategoryID())
						&& stringCompare(remoteID, data.getRemoteID())
						&& stringCompare(displayName, data.getDisplayName())
						&& stringCompare(description, data.getDescription())
						&& stringCompare(bindingCategory, data
								.getBindingCategory())
						&& ((createTime == null && data.getCreateTime() == null) || (createTime != null
								&& data.getCreateTime() != null
								&& createTime.getTime() == data.getCreateTime().getTime()))
						&& ((lastUpdateTime == null && data.getLastUpdateTime() == null) || (lastUpdateTime != null
								&& data.getLastUpdateTime() != null
								&& lastUpdateTime.getTime() == data.getLastUpdateTime().getTime()))
										&& autoUpdate==data.isAutoUpdate()))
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

	/** The ID's hash, so that equal objects (their IDs match) hash alike. */
	@Override
	public int hashCode() {
		return ID == null ? 0 : ID.hashCode();
	}

	/**
	 * Null-safe string equality: two nulls match, a null against a non-null never does, and
	 * otherwise String.equals decides. So "a" against "a" is true, and null against "a" is false.
	 */
	public boolean stringCompare(String str1, String str2) {
		if ((str1 == null && str2 == null)
				|| (str1 != null && str1.equals(str2)))
			return true;
		else
			return false;
	}
}
