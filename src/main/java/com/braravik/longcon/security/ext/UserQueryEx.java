/*
 * Names the user collection type in this package without adding any members.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.security.UserCollection;

public interface UserQueryEx extends UserCollection {
}
