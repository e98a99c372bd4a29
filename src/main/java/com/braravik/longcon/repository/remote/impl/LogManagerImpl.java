/*
 * Creates, looks up and lists remote log entries for one signed-in user. Each read or write opens
 * its own DaoFactory, uses the RemoteLogDao, and closes the factory in a finally block, turning
 * SQLException into DatabaseException. Listing builds a LogCollectionImpl scoped to this user and
 * a given log type.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.remote.LogCollection;
import com.braravik.longcon.repository.remote.LogManager;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteLog;
import com.braravik.longcon.repository.remote.dao.RemoteLogDao;
import com.braravik.longcon.repository.remote.data.RemoteLogData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;
import com.braravik.longcon.security.PassportIdentity;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Date;

public class LogManagerImpl implements LogManager {
	private RemoteManagerExt provider;

	private PassportIdentity principal;

	public LogManagerImpl(RemoteManagerExt provider, Principal principal) {
		this.provider = provider;
		// The principal must be a PassportIdentity; any other Principal makes this cast throw
		// ClassCastException.
		this.principal = (PassportIdentity) principal;
	}

	@Override
	public RemoteLog addLog(Node node, RemoteCategory remoteCategory, int type) {
		return this.addLog(node.getID(), remoteCategory, type);
	}

	/**
	 * Records a new entry stamped with the current time, this user's name, the INITIAL status and
	 * the ID of the remote category's binding category, and returns it wrapped with the same
	 * provider. A failed insert is rolled back before the exception is rethrown.
	 */
	@Override
	public RemoteLog addLog(String nodeID, RemoteCategory remoteCategory,
			int type) {
		DaoFactory factory = provider.newDaoFactory();
		try {
			factory.open();
			RemoteLogDao dao = (RemoteLogDao) factory
					.getDao(RemoteLogDao.class);
			RemoteLogData data = new RemoteLogData();
			data.setContentID(nodeID);
			data.setCategoryID(remoteCategory.getID());
			data.setUserID(principal.getName());
			data.setLogDate(new Date());
			data.setType(type);
			data.setStatus(INITIAL);
			data.setLocalDefinitionID(remoteCategory.getBindingCategory().getID());
			dao.insert(data);
			return new RemoteLogImpl(provider, data);
		} catch (SQLException ex) {
			factory.rollback();
			throw new DatabaseException(ex);
		} finally {
			factory.close();
		}
	}

	@Override
	public RemoteLog getLog(String ID) {
		DaoFactory factory = provider.newDaoFactory();
		try {
			factory.open();
			RemoteLogDao dao = (RemoteLogDao) factory
					.getDao(RemoteLogDao.class);
			// An unknown ID yields null from the DAO, and the method returns null rather than an
			// empty log.
			RemoteLogData data = dao.findByID(ID);
			if (data == null)
				return null;
			else
				return new RemoteLogImpl(provider, data);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		} finally {
			factory.close();
		}
	}

	@Override
	public LogCollection elements(int type) {
		return new LogCollectionImpl(provider, principal, type);
	}
}
