/*
 * Unchecked exception for a requested permission that cannot be found; each constructor hands its
 * message and/or cause straight to RuntimeException, so callers need not declare it.
 */
package com.braravik.longcon.security;

/**
 * Thrown when the designated permission is not found. 
 *
 */
public class NoSuchPermissionException extends RuntimeException
{
	private static final long serialVersionUID = 151196246487761089L;

	public NoSuchPermissionException() {
		super();		
	}
	public NoSuchPermissionException(String s) {
		super(s);		
	}
	public NoSuchPermissionException(String s, Throwable cause) {
		super(s, cause);		
	}
	public NoSuchPermissionException(Throwable cause) {
		super(cause);			
	}
}
