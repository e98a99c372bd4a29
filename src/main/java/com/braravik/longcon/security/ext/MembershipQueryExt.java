/*
 * Extends the membership collection with filtering by a group; implementations decide what the
 * flag does.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.MembershipCollection;

public interface MembershipQueryExt extends MembershipCollection {
    public void filterByGroup(Group group, boolean flag);
}
