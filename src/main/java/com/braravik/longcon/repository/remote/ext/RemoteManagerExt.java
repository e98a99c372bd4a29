package com.braravik.longcon.repository.remote.ext;

import com.braravik.common.dao.DaoFactory;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.remote.RemoteManager;

/**
 * RemoteManager extension, get values which may not be accessible through API.
 */
public interface RemoteManagerExt extends RemoteManager {
	/**
	 * Get the instance of the Repository.
	 * 
	 * @return the instance of the Repository.
	 */
	public Repository getRepository();

	/**
	 * Create a new DaoFactory.
	 * 
	 * @return a new DaoFactory.
	 */
	public DaoFactory newDaoFactory();
}
