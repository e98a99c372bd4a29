/*
 * Walks a query result in batches. The total comes from a count statement that runs once and is
 * then cached, and rows are fetched into a buffered iterator whenever it runs dry, each row
 * wrapped as a RemoteLogImpl. position counts entries already returned or skipped, and hasNext
 * compares it with the total. Each database call opens its own DaoFactory, closes it in a finally
 * block, and wraps SQLException in DatabaseException.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.remote.LogIterator;
import com.braravik.longcon.repository.remote.RemoteLog;
import com.braravik.longcon.repository.remote.dao.RemoteLogDao;
import com.braravik.longcon.repository.remote.data.RemoteLogData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Paged iterator over remote logs.
 */
public class LogIteratorImpl implements LogIterator {
	private Iterator iterator;

	private int position;

	private long size;

	protected RemoteManagerExt service;

	private SQLParameter[] parameters;

	private String query;

	private String count;

	public LogIteratorImpl(RemoteManagerExt service, SQLParameter[] parameters,
			String query, String count) {
		this.service = service;
		// -1 marks the total as not yet counted, and loadSize replaces it on first use.
		this.size = -1;
		this.position = 0;
		this.iterator = new Vector().iterator();
		this.parameters = parameters;
		this.query = query;
		this.count = count;
	}

	/**
	 * Fetches one batch with the stored query and parameters on a fresh factory, which is closed
	 * afterwards.
	 */
	protected RemoteLogData[] loadMore(int fromIndex,int pageSize) {
		DaoFactory factory = this.service.newDaoFactory();

		try {
			factory.open();
			RemoteLogDao dao = (RemoteLogDao) factory
					.getDao(RemoteLogDao.class);
			return dao.search(query,parameters,fromIndex,pageSize);
		} catch (SQLException se) {
			throw new DatabaseException(se);
		} finally {
			factory.close();
		}
	}

	/**
	 * Runs the count only while size is negative, so with 35 matching rows every later call
	 * returns 35 without touching the database.
	 */
	protected long loadSize() {
		if (this.size < 0) {
			DaoFactory factory = this.service.newDaoFactory();
			try {
				factory.open();
				RemoteLogDao dao = (RemoteLogDao) factory
						.getDao(RemoteLogDao.class);
				this.size = dao.countResultNum(count,parameters);
			} catch (SQLException se) {
				throw new DatabaseException(se);
			} finally {

				factory.close();
			}
		}
		return this.size;
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	@Override
	public long getSize() {
		if (this.size < 0) {
			this.size = loadSize();
		}
		return this.size;
	}

	@Override
	public boolean hasNext() {
		if (this.position < getSize())
			return true;
		else
			return false;
	}

	@Override
	public Object next() {
		if (!this.hasNext())
			throw new NoSuchElementException();
		// Refills the buffer from the current position only when it is empty. If the fetch returns
		// no rows, the buffer stays empty and NoSuchElementException is thrown below.
		if (!this.iterator.hasNext()) {
			RemoteLogData[] data = this.loadMore(position, position + 20);
			Vector logs = new Vector();
			for (int i = 0; i < data.length; i++) {
				logs.add(new RemoteLogImpl(service, data[i]));
			}
			this.iterator = logs.iterator();
		}
		if (this.iterator.hasNext()) {
			this.position++;
			return this.iterator.next();
		} else
			throw new NoSuchElementException();
	}

	@Override
	public void skip(long skipNum) {
		// Moves the position and drops the buffered batch, so next() loads from the new position.
		this.position += skipNum;
		this.iterator = new Vector().iterator();
	}

	@Override
	public RemoteLog nextRemoteLog() {
		return (RemoteLog) this.next();
	}

	@Override
	public void setFetchSize(long size) {
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
