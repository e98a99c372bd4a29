/*
 * Serializable pairing of a value string with the remote property and remote category it belongs
 * to, compared field by field with null-safe string equality.
 */
package com.braravik.longcon.repository.remote.data;

import java.io.Serializable;

public class RemotePropertyValueData implements Serializable {
	private static final long serialVersionUID = -8760641370802967277L;
	private String remotePropertyID;
	private String remoteCategoryID;
	private String value;

	public String getRemotePropertyID() {
		return remotePropertyID;
	}

	public String getRemoteCategoryID() {
		return remoteCategoryID;
	}

	public String getValue() {
		return value;
	}

	public void setRemoteCategoryID(String remoteCategoryID) {
		this.remoteCategoryID = remoteCategoryID;
	}

	public void setRemotePropertyID(String remotePropertyID) {
		this.remotePropertyID = remotePropertyID;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Equal only when category ID, property ID and value all match under stringCompare, where two
	 * nulls match. For example, two instances with null values and the same IDs are equal. Null or
	 * another type gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RemotePropertyValueData) {
			if (obj != null) {
				RemotePropertyValueData data = (RemotePropertyValueData) obj;
				if (!(stringCompare(remoteCategoryID, data
						.getRemoteCategoryID())
						&& stringCompare(remotePropertyID, data
								.getRemotePropertyID()) && stringCompare(value,
						data.getValue())))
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
	 * Both null, or the first non-null and equal to the second, yields true.
	 */
	public boolean stringCompare(String str1, String str2) {
		if ((str1 == null && str2 == null)
				|| (str1 != null && str1.equals(str2)))
			return true;
		else
			return false;
	}
}
