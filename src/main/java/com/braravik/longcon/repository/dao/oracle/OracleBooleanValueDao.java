/*
 * Adds no members; all behavior is inherited unchanged from BooleanValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.BooleanValueDao;

public class OracleBooleanValueDao extends BooleanValueDao {
	

}
