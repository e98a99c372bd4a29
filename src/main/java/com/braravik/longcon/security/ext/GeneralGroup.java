/*
 * Supplies shared defaults for Group implementations: shorter addGroup overloads, a member count,
 * and fixed false answers for isUser and isOrganization.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.security.Group;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;

public abstract class GeneralGroup implements Group {

    private static final long serialVersionUID = 6692709118763747967L;

    /**
     * Each shorter overload passes null for the missing arguments and ends in the three-argument
     * addGroup, which subclasses provide.
     */
    public Group addGroup(String name) {
        return addGroup(name, null);
    }

    public Group addGroup(String name, Principal creator) {
        return addGroup(name, creator, null);
    }

    /**
     * Takes the size of the membership iterator and narrows it from long to int.
     */
    public int getMemberCount() {
        return (int) getMemberships().iterator().getSize();
    }

    public Enumeration organizations() {
        return members();
    }

    @Override
    public String toString() {
        return getName();
    }

	@Override
	public boolean isUser() {
		return false;
	}

	@Override
	public boolean isOrganization() {
		return false;
	}

	@Override
	public Iterator<? extends Group> transfer(Iterator<NodeDefinition> iterator) {
		return null;
	}

}
