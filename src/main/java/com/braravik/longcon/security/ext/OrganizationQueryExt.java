/*
 * Extends the organization collection so a creator principal can be set on a query.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.security.OrganizationCollection;

import java.security.Principal;

public interface OrganizationQueryExt extends OrganizationCollection {
    public void setCreator(Principal creator);
}
