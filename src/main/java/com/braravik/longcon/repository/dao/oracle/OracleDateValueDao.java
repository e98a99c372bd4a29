/*
 * Adds no members; all behavior is inherited unchanged from DateValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.DateValueDao;

public class OracleDateValueDao extends DateValueDao {
}
