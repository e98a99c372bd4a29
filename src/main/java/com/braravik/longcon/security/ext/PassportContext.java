/*
 * Gives access to the DAO factory and to the administrator name as a string.
 */
package com.braravik.longcon.security.ext;

import com.braravik.common.dao.DaoFactory;

public interface PassportContext {
    public DaoFactory getDaoFactory();

    public String getAdministrator();
}
