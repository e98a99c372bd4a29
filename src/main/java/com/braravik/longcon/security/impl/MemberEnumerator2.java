/*
 * Adapts a repository node iterator into a range enumeration of principals. Skipping, position and
 * size all pass straight to the iterator, so this wrapper keeps no cursor of its own.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.util.RangeEnumeration;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Principal;

public class MemberEnumerator2 implements RangeEnumeration<Principal> {
	private NodeIterator<?> iterator;
	private SecurityManagerExt securityManager;
	
	public MemberEnumerator2(SecurityManagerExt securityManager, NodeIterator<?> iterator){
		this.iterator = iterator;
		this.securityManager = securityManager;
	}
	
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Principal nextElement() {
		// Each call wraps the next node in a new principal tied to the security manager, so
		// repeated reads never return the same instance.
		return new PassportPrincipalImpl(iterator.nextNode(), securityManager);
	}

	public void skip(long skipNum) {
		iterator.skip(skipNum);
	}

	public long getPosition() {
		return iterator.getPosition();
	}

	public long getSize() {
		return iterator.getSize();
	}
}
