package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Date;

/**
 * Standard definition of membership. Membership is an association of a group and a member(principal).  
 *
 */
public interface Membership {
	/**
	 * Links one group with one principal and tracks apply, join and expiring dates. Only the
	 * expiring date can be set.
	 */
	public abstract String getId();	
	public abstract boolean isValid();	
	public abstract Group getGroup();	
	public abstract Principal getMember();	
	public abstract Date getApplyDate();	
	public abstract Date getJoinDate();	
	public abstract Date getExpiringDate();
	public void setExpiringDate(Date date);
	public abstract String getName();
	public int getPoints();
}
