package com.braravik.common.dao;

/**
 * Hands out DAOs that share one connection. Use: open, getDao, work, rollback on failure, and
 * close in finally. close commits unless rollback was called.
 */
public interface DaoFactory {

    /** Takes a connection for the DAOs of this factory. */
    void open();

    /** Returns a new DAO of the class mapped to the given interface or base class. */
    Object getDao(Class<?> type);

    /** Rolls the work back; close then no longer commits. */
    void rollback();

    /** Commits unless rolled back, then releases the connection. */
    void close();
}
