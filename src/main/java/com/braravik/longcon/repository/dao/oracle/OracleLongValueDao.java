/*
 * Adds no members; all behavior is inherited unchanged from LongValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.LongValueDao;

public class OracleLongValueDao extends LongValueDao {
}
