/*
 * Repository failure for values that cannot be converted; as a RepositoryException subclass it is
 * unchecked too.
 */
package com.braravik.longcon.repository;

/**
 * Thrown when a value cannot be converted to the requested type.
 */
public class ValueFormatException extends RepositoryException {

    private static final long serialVersionUID = 2717458530262374052L;

    public ValueFormatException(String message) {
        super(message);
    }
}
