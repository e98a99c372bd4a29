/*
 * Extends User with a last login date that can be read and written.
 */
package com.braravik.longcon.security.ext;

import com.braravik.longcon.security.User;

import java.util.Date;

public interface UserEx extends User {
    Date getLastLoginDate();

    void setLastLoginDate(Date lastLoginDate);
}
