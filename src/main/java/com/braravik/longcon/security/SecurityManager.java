package com.braravik.longcon.security;

import java.security.Principal;
import java.util.Iterator;

/**
 * Resolves principals by ID and the groups a principal manages.
 */
public interface SecurityManager {

    /**
     * Returns the user, organization or group of this ID, or null if there is none.
     */
    PassportIdentity getPrincipal(String id);

    /**
     * Returns the groups the principal manages.
     */
    Iterator<Group> getManagingGroups(Principal principal);
}
