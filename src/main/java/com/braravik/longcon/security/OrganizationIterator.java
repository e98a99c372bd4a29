/*
 * A RangeIterator over Organization values that adds nextOrganization, a typed step.
 */
package com.braravik.longcon.security;

import com.braravik.common.util.RangeIterator;

public interface OrganizationIterator extends RangeIterator<Organization> {
	Organization nextOrganization();
}
