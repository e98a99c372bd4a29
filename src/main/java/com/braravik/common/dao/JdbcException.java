/*
 * An unchecked wrapper for any exception raised in DAO code, not only SQLException.
 */
package com.braravik.common.dao;

/**
 * Unchecked wrapper of a failure inside a JDBC DAO.
 */
public class JdbcException extends RuntimeException {

    private static final long serialVersionUID = -6213938113735482374L;

    public JdbcException(Exception cause) {
        super(cause);
    }
}
