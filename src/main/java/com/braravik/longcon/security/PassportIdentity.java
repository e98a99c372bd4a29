/*
 * Declares a serializable Principal that carries a common name, an ID and an integer type code,
 * along with isUser and isOrganization tests. It also holds an admin role name and the int
 * constants EMPTY, USER, GROUP and ORGANIZATION as plain values.
 */
package com.braravik.longcon.security;

import java.io.Serializable;
import java.security.Principal;

public interface PassportIdentity extends Principal,Serializable {

    public final static String ROLE_ADMIN = "ROLE_ADMIN";
    public final static int EMPTY = 0;
    public final static int USER = 1;
    public final static int GROUP = 2;
    public final static int ORGANIZATION = 3;

    String getCommonname();

    String getID();

    int getType();

    boolean isUser();

    boolean isOrganization();
}
