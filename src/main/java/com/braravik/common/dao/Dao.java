package com.braravik.common.dao;

/**
 * Marks a data access object handed out by a {@link DaoFactory}.
 */
public interface Dao {
}
