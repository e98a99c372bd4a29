package com.braravik.common.dao;

/**
 * Tells a {@link JdbcDaoFactory} which class implements a DAO interface or base class.
 */
public interface JdbcDaoProvider {

    /** Returns the implementation mapped to type, or null when none is mapped. */
    Class<?> getDaoClass(Class<?> type);
}
