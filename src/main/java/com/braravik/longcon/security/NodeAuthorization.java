/*
 * Declares the principals authorized on a node: add, remove and test members, list them, read a
 * per-principal quota, clear them all, and get or set an inherit flag.
 */
package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Enumeration;

/**
 * Definition of authorization of a Node.
 *
 */
public interface NodeAuthorization {
	public abstract boolean addMember(Principal principal);
	public abstract boolean removeMember(Principal principal);
	public abstract boolean isMember(Principal principal);
	public abstract int getQuota(Principal principal);
	public abstract Enumeration members();
	public abstract void setInherit(boolean inherit);
	public abstract boolean isInherit();
	public abstract void clear();
}
