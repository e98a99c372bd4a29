/*
 * A marker extension of Organization that adds no members of its own.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.security.Organization;

public interface OrganizationEx extends Organization {

}
