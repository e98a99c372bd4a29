/*
 * Declares a set of principals tied to one permission: members can be added, removed, tested,
 * listed as an enumeration or all cleared.
 */
package com.braravik.longcon.security;

import java.security.Permission;
import java.security.Principal;
import java.util.Enumeration;

public interface Authorization {
	Permission getPermission();
	boolean addMember(Principal principal);
	boolean removeMember(Principal principal);
	boolean isMember(Principal principal);
	Enumeration<Principal> members();
	void clear();
}
