/*
 * Declares the same member and inherit-flag operations as the node form, but for a node definition
 * and without a per-principal quota.
 */
package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Enumeration;

/**
 * Definition of authorization of a node definition.
 *
 */
public interface NodeDefinitionAuthorization {
	public abstract boolean addMember(Principal principal);
	public abstract boolean removeMember(Principal principal);
	public abstract boolean isMember(Principal principal);	
	public abstract Enumeration members();
	public abstract void setInherit(boolean inherit);
	public abstract boolean isInherit();
	public abstract void clear();
}
