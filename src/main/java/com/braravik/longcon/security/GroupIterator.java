/*
 * Extends RangeIterator with nextGroup, which returns the next element typed as a Group.
 */
package com.braravik.longcon.security;

import com.braravik.common.util.RangeIterator;

public interface GroupIterator extends RangeIterator {
	Group nextGroup();
}
