/*
 * Streams one stored blob value, identified by node ID, property ID and value index, and reads it
 * from the database only when first needed. The first read, available or skip call opens a JDBC
 * DAO factory, gets a BlobValueLoaderDao and loads the stream, and each call then delegates to
 * that stream. A null stream from the loader acts as an empty blob. close releases the stream, the
 * DAO and the factory, in that order.
 */
package com.braravik.longcon.repository.property;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {

    private String nodeId;
    private String propertyId;
    private int index;
    private InputStream is;
    private InternalRepository repository;
    private JdbcDaoFactory factory;
    private BlobValueLoaderDao dao;

    public BlobInputStream(InternalRepository repository, String nodeId, String propertyId, int index) {
	this.nodeId = nodeId;
	this.propertyId = propertyId;
	this.index = index;
	this.repository = repository;
    }

    // Loads the blob stream from the database on first access.
    private void open() throws IOException {
	// dao serves as the opened flag, so a load that returned null is not retried and the stream
	// stays empty.
	if (dao == null) {
	    factory = repository.newJdbcDaoFactory();
	    factory.open();
	    dao = (BlobValueLoaderDao) factory.getDao(BlobValueLoaderDao.class);
	    try {
		is = dao.load(nodeId, propertyId, index);
	    } catch (SQLException ex) {
		throw new DatabaseException(ex);
	    }
	}
    }

    public int read() throws IOException {
	open();
	if (is == null) {
	    return -1;
	}
	return is.read();
    }

    public int read(byte[] b) throws IOException {
	open();
	if (is == null) {
	    return -1;
	}
	return is.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	open();
	if (is == null) {
	    return -1;
	}
	return is.read(b, off, len);
    }

    public int available() throws IOException {
	open();
	if (is == null) {
	    return 0;
	}
	return is.available();
    }

    public long skip(long n) throws IOException {
	open();
	if (is == null) {
	    return 0;
	}
	return is.skip(n);
    }

    /**
     * Nested finally blocks make sure the DAO and the factory are still closed when closing an
     * earlier resource throws.
     */
    public void close() throws IOException {
	try {
	    if (is != null) {
		is.close();
	    }
	} finally {
	    try {
		if (dao != null) {
		    dao.close();
		}
		dao = null;
	    } catch (SQLException ex) {
		throw new DatabaseException(ex);
	    } finally {
		if (factory != null) {
		    factory.close();
		}
	    }
	}
    }
}
