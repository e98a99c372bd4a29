/*
 * Adds no members; all behavior is inherited unchanged from DoubleValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.DoubleValueDao;

public class OracleDoubleValueDao extends DoubleValueDao {
}
