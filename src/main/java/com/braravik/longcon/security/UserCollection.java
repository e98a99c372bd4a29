/*
 * Declares a user Query narrowed by area, int gender code, and create or update time ranges, and
 * sorted by create time. Results come back either as a PageIterator for a start-and-size window or
 * as a UserIterator from users().
 */
package com.braravik.longcon.security;

import com.braravik.common.util.PageIterator;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Query;

import java.util.Date;

public interface UserCollection extends Query {
    void filterByArea(Node area);

    void filterByGender(int gender);

    void filterByCreateTime(Date start, Date end);

    void filterByUpdateTime(Date start, Date end);

    void sortByCreateTime(boolean asc);

    PageIterator results(int start, int size);

    UserIterator users();
}
