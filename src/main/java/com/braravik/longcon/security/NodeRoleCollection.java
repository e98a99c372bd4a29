/*
 * Declares a set of NodeRole entries that are added and looked up by Principal, removed by role,
 * listed by roles(), and narrowed by a definition id through filterByRead, with readRoles() as a
 * separate iterator.
 */
package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Iterator;

public interface NodeRoleCollection {
	
	NodeRole addRole(Principal principal);
	void remove(NodeRole role);
	NodeRole getRole(Principal principal);
	
	Iterator roles();
	void filterByRead(String defid);
	Iterator readRoles();
}
