package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Iterator;

/**
 * Callers look roles up and add them by Principal.
 */
public interface NodeRoleCollection {
	
	NodeRole addRole(Principal p);
	void remove(NodeRole node);
	NodeRole getRole(Principal identity);
	
	/**
	 * Returns a raw Iterator, so callers must cast each element themselves.
	 */
	Iterator roles();
	void filterByRead(String defid);
	Iterator readRoles();
}
