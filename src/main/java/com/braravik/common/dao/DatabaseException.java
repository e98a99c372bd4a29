/*
 * Makes an SQLException unchecked, so the factory's open and close declare no throws clause.
 */
package com.braravik.common.dao;

import java.sql.SQLException;

/**
 * Unchecked wrapper of a database failure.
 */
public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 4457212383427384641L;

    public DatabaseException(SQLException cause) {
        super(cause);
    }
}
