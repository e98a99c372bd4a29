/*
 * An unchecked exception type whose four constructors pass message and cause unchanged to
 * RuntimeException, so code that throws it needs no throws clause.
 */
package com.braravik.longcon.security;

public class QuotaOutofRangeException extends RuntimeException {
	private static final long serialVersionUID = -8810044490977924751L;

	public QuotaOutofRangeException() {
		super();
	}

	public QuotaOutofRangeException(String message) {
		super(message);
	}

	public QuotaOutofRangeException(String message, Throwable cause) {
		super(message, cause);
	}

	public QuotaOutofRangeException(Throwable cause) {
		super(cause);
	}

}
