/*
 * An unchecked exception type. The no-argument constructor leaves both message and cause null, and
 * the others pass them unchanged to RuntimeException.
 */
package com.braravik.longcon.security;

public class ValidateFailedException extends RuntimeException {
    private static final long serialVersionUID = 2929341049825309972L;

    public ValidateFailedException() {
    }

    public ValidateFailedException(String message) {
        super(message);
    }

    public ValidateFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidateFailedException(Throwable cause) {
        super(cause);
    }
}
