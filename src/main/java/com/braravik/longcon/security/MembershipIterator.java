package com.braravik.longcon.security;

import com.braravik.common.util.RangeIterator;

/**
 * Membership iterator. 
 *
 */
public interface MembershipIterator extends RangeIterator{
	/**
	 * Return the next membership in the iteration.
	 * @return The next membership in the iteration.
	 */
	public Membership nextMembership();
}
