/*
 * Serializable record of one remote log entry: the content, remote category, user and local
 * definition it concerns, when it was logged, and integer type and status codes. Equality checks
 * every field, matching the log date by milliseconds, and the hash uses only the ID, which keeps
 * equal entries hashing alike.
 */
package com.braravik.longcon.repository.remote.data;

import java.io.Serializable;
import java.util.Date;

public class RemoteLogData  implements Serializable{

	private static final long serialVersionUID = 3683168265194226875L;

	private Date logDate;

	private String categoryID;

	private String userID;

	private String contentID;

	private String ID;
	
	private String localDefinitionID;

	private int type;

	private int status;

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getContentID() {
		return contentID;
	}

	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}

	public Date getLogDate() {
		return logDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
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
	
	public void setLocalDefinitionID(String localDefinitionID){
		this.localDefinitionID=localDefinitionID;
	}

	public String getUserID() {
		return userID;
	}
	
	public String getLocalDefinitionID(){
		return localDefinitionID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getID() {
		return ID;
	}

	/**
	 * Returns true only when all eight fields match: the five strings through stringCompare,
	 * status and type by value, and logDate by millisecond value or both null. A null or
	 * foreign-typed argument returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RemoteLogData) {
			if (obj != null) {
				RemoteLogData data = (RemoteLogData) obj;
				// logDate compares by its millisecond value, so a Timestamp matches a plain Date.
				if (!(stringCompare(ID, data.getID())
						&& stringCompare(categoryID, data.getCategoryID())
						&& stringCompare(contentID, data.getContentID())
						&& stringCompare(userID, data.getUserID())
						&& stringCompare(localDefinitionID,data.getLocalDefinitionID())
						&& status == data.getStatus() && type == data.getType() && ( (logDate == null && data.getLogDate() == null) || (logDate != null
						&& data.getLogDate() != null && logDate.getTime() == data.getLogDate().getTime()))))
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
	 * Two nulls count as equal, a null on only one side does not, and otherwise String.equals
	 * decides.
	 */
	public boolean stringCompare(String str1, String str2) {
		if ((str1 == null && str2 == null)
				|| (str1 != null && str1.equals(str2)))
			return true;
		else
			return false;
	}
}
