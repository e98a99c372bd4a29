/*
 * Adds no members to SecurityManager, so its only use is as a distinct type for one.
 */
package com.braravik.longcon.security;

public interface PassportProvider extends SecurityManager {
}
