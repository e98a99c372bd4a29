/*
 * Contract for a group principal. It exposes the group's node definition, its members as an
 * Enumeration, its sub groups as a PageIterator, and its membership collection, and it can add a
 * sub group and turn node definitions into groups.
 */
package com.braravik.longcon.security;

import com.braravik.common.util.PageIterator;
import com.braravik.longcon.repository.NodeDefinition;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A group of principals. Its ID is also its name and the ID of its node definition.
 */
public interface Group extends PassportIdentity {

    NodeDefinition getNodeDefinition();

    /**
     * Returns the members of this group.
     */
    Enumeration members();

    /**
     * Returns the sub groups of this group.
     */
    PageIterator children();

    Group addGroup(String name, Principal creator, String description);

    MembershipCollection getMemberships();

    Iterator<? extends Group> transfer(Iterator<NodeDefinition> iterator);
}
