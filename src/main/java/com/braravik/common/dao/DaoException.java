/*
 * An unchecked error for a DAO that cannot be mapped, loaded or created; the cause may be null.
 */
package com.braravik.common.dao;

/**
 * Thrown when a DAO cannot be found or created.
 */
public class DaoException extends RuntimeException {

    private static final long serialVersionUID = -2361526413830624791L;

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
