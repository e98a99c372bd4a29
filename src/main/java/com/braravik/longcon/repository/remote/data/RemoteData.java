/*
 * Serializable bean that carries the fields of one remote repository record, one getter and one
 * setter per field, with no checks or conversion.
 */
package com.braravik.longcon.repository.remote.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable value holder for one remote repository row.
 */
public class RemoteData implements Serializable {

	/**
	 * Fixed, so serialized records stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 5120994813316432077L;

	private String ID;

	private String url;

	private String displayName;

	private Date createTime;

	private int type;

	private String userID;

	private String username;

	private String password;

	/**
	 * Under JavaBeans naming getID and getURL give the property names "ID" and "URL", not "id" and
	 * "url", which matters to anything that binds by property name.
	 */
	public void setID(String ID) {
		this.ID = ID;
	}

	public String getID() {
		return ID;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
