/*
 * Adds no members; all behavior is inherited unchanged from ClobValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.ClobValueDao;

public class OracleClobValueDao extends ClobValueDao {

	
}
