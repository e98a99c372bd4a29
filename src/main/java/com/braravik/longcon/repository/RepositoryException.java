/*
 * Unchecked exception for failed repository operations, so callers need not declare it; it carries
 * only a message.
 */
package com.braravik.longcon.repository;

/**
 * Thrown when a repository operation fails.
 */
public class RepositoryException extends RuntimeException {

    private static final long serialVersionUID = -4151863425806297153L;

    public RepositoryException(String message) {
        super(message);
    }
}
