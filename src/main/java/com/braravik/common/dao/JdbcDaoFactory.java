/*
 * Runs one transaction on one connection per open and close cycle, and puts that connection into
 * every DAO it builds. open takes the connection and turns auto-commit off. getDao asks the
 * provider for the class, creates it and sets its connection field. rollback marks the
 * transaction, and close commits unless it is marked, then always releases the connection. A DAO
 * taken before open gets a null connection.
 */
package com.braravik.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A DaoFactory over one connection of a DataSource, in one transaction: close commits unless
 * rollback was called.
 */
public class JdbcDaoFactory implements DaoFactory {
    private static final Log log = LogFactory.getLog(JdbcDaoFactory.class);

    private final DataSource dataSource;
    private final JdbcDaoProvider provider;
    private Connection connection;
    private boolean rolledBack;

    public JdbcDaoFactory(DataSource dataSource, JdbcDaoProvider provider) {
        this.dataSource = dataSource;
        this.provider = provider;
    }

    public void open() {
        try {
            connection = dataSource.getConnection();
            // With auto-commit off, the statements of every DAO from this factory wait for one
            // commit or rollback; the flag is reset so a reopened factory commits again.
            connection.setAutoCommit(false);
            rolledBack = false;
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Creates the class mapped to type with its no-arg constructor and gives it the connection.
     */
    public Object getDao(Class<?> type) {
        Class<?> impl = provider.getDaoClass(type);
        if (impl == null) {
            throw new DaoException("No DAO mapped for " + type.getName(), null);
        }
        try {
            // The class needs a public no-arg constructor; a class that is not a JdbcDao fails the
            // cast, and that failure or any reflection failure becomes a DaoException.
            JdbcDao dao = (JdbcDao) impl.getConstructor().newInstance();
            // The protected field can be set here because both classes are in the same package.
            dao.connection = connection;
            return dao;
        } catch (Exception ex) {
            throw new DaoException("Cannot create DAO " + impl.getName(), ex);
        }
    }

    public void rollback() {
        if (connection == null) {
            return;
        }
        // The flag is set before the rollback call, so close skips the commit even when rolling
        // back fails.
        rolledBack = true;
        try {
            connection.rollback();
        } catch (SQLException ex) {
            log.error("Rollback failed", ex);
        }
    }

    public void close() {
        if (connection == null) {
            return;
        }
        try {
            if (!rolledBack) {
                connection.commit();
            }
        } catch (SQLException ex) {
            // A failed commit is thrown, but finally still closes the connection and clears it, so
            // a second close does nothing.
            throw new DatabaseException(ex);
        } finally {
            try {
                connection.close();
            } catch (SQLException ex) {
                log.error("Closing the connection failed", ex);
            }
            connection = null;
        }
    }
}
