/*
 * Adapts a MembershipIterator to RangeEnumeration, yielding the member of each membership rather
 * than the membership itself. Skip, position and size pass straight through to the iterator, so
 * callers page through members exactly as they would through memberships.
 */
package com.braravik.longcon.security.ext;

import com.braravik.common.util.RangeEnumeration;
import com.braravik.longcon.security.MembershipIterator;

public class MemberEnumerator<Principal> implements RangeEnumeration {

    private MembershipIterator iterator;

    public MemberEnumerator(MembershipIterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }
 
    public Object nextElement() {
        return iterator.nextMembership().getMember();
    }

    public void skip(long skipNum) {
        iterator.skip(skipNum);
    }

    public long getPosition() {
        return iterator.getPosition();
    }

    public long getSize() {
        return iterator.getSize();
    }
}
