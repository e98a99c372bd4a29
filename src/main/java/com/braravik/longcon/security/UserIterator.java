/*
 * A RangeIterator over User values that adds nextUser, a typed step.
 */
package com.braravik.longcon.security;

import com.braravik.common.util.RangeIterator;

public interface UserIterator extends RangeIterator<User> {
    User nextUser();
}
