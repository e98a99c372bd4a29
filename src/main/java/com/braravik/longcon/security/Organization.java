package com.braravik.longcon.security;

/**
 * An organization, a principal that can join groups.
 */
public interface Organization extends PassportIdentity {
}
