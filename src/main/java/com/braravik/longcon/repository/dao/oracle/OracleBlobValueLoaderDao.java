/*
 * Adds no members; all behavior is inherited unchanged from BlobValueLoaderDao.
 */
package com.braravik.longcon.repository.dao.oracle;

import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

public class OracleBlobValueLoaderDao extends BlobValueLoaderDao {
	
}
