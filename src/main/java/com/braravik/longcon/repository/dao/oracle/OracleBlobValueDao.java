/*
 * Adds no members; all behavior is inherited unchanged from BlobValueDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.BlobValueDao;

public class OracleBlobValueDao extends BlobValueDao{
	
}
