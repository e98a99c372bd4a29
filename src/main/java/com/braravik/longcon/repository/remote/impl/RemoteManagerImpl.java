/*
 * Provides the database-backed store of remote repository and category records. Every query builds
 * a fresh DaoFactory from the data source and DAO provider, opens it, and fetches a typed DAO.
 * Each returned row is wrapped in a RemoteRepositoryImpl or RemoteCategoryImpl that keeps a
 * reference back to this manager, so the wrapper can open its own factories later. The factory is
 * always closed in a finally block, and SQLExceptions are rethrown as DatabaseException, with a
 * rollback first only in the writing methods. The data source and either a provider or a dao
 * mapping name must be set before the first query.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.JdbcDaoProvider;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.remote.LogManager;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.RepositoryCollection;
import com.braravik.longcon.repository.remote.dao.RemoteCategoryDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;
import com.braravik.longcon.repository.remote.data.RemoteData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.net.MalformedURLException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteManagerImpl implements RemoteManagerExt {
    /**
     * Passed unchanged into every JdbcDaoFactory this manager creates.
     */
    private DataSource dataSource;
    /**
     * Set either directly by setProvider or built by setDao; while it is null, newDaoFactory
     * builds it from the dao field.
     */
    private JdbcDaoProvider provider;
    private Repository contentRep;
    /**
     * Mapping name read by newDaoFactory only when no provider has been set.
     */
    private String dao;
    private static final Log log = LogFactory.getLog(RemoteManagerImpl.class);

    public void init() throws Exception {
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        this.log.info(" Datasource ready. ");
    }

    public void setProvider(JdbcDaoProvider provider) {
        this.provider = provider;
    }

    @Override
    public Repository getRepository() {
        return contentRep;
    }

    public void setRepository(Repository contentRep) {
        this.contentRep = contentRep;
    }

    /**
     * Builds the mapping file name by appending the argument to the package prefix, so "x" gives
     * "com.braravik.longcon.repository.remote.x". The new provider replaces any provider set
     * earlier.
     */
    public void setDao(String dao) {
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider
                .addMappingFile(new StringBuilder(
                        "com.braravik.longcon.repository.remote.").append(dao)
                        .toString());
        this.provider = provider;
        log.info(" Dao mapping file loaded!");
    }

    @Override
    public DaoFactory newDaoFactory() {
        // Lazy fallback, so a provider is built at most once per manager unless setDao or
        // setProvider is called again.
        if (provider == null) {
            setDao(dao);
        }
        // A new factory on every call; the caller owns it and must open and close it.
        return new JdbcDaoFactory(dataSource, provider);
    }

    /**
     * Inserts a bare repository row with no user, username or password, unlike
     * RepositoryCollectionImpl.addRepository. The wrapper is given the same data object that was
     * passed to insert.
     */
    public RemoteRepository addRepository(String URL, String displayName, int type)
            throws MalformedURLException {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData data = new RemoteData();
            data.setURL(URL);
            data.setDisplayName(displayName);
            data.setCreateTime(new Date());
            data.setType(type);
            dao.insert(data);
            return new RemoteRepositoryImpl(this, data);
        } catch (SQLException ex) {
            // The rollback runs before wrapping the exception, and the finally block still closes
            // the factory afterwards.
            factory.rollback();
            throw new DatabaseException(ex);
        } finally {
            factory.close();
        }
    }

    /**
     * Looks up one row by URL and type together; returns null rather than throwing when there is
     * no match.
     */
    public RemoteRepository getRepository(String url, int type) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData data = dao.findByURL(url, type);
            if (data == null)
                return null;
            return new RemoteRepositoryImpl(this, data);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Matches rows on localUser.getName(), so localUser must be non-null.
     */
    public Iterator<RemoteRepositoryImpl> getRepositories(
            Principal localUser, int type) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData[] datas = dao.findByUser(localUser.getName(), type);
            return convert(datas);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    public Iterator<?> getRepositories(Principal localUser) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData[] datas = dao.findByUser(localUser.getName());
            return convert(datas);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public Iterator<?> getRepositories(int type) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData[] datas = dao.findByType(type);
            return convert(datas);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public Iterator<?> getRepositories() {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData[] datas = dao.findAll();
            return convert(datas);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Null and empty arrays both give an empty iterator, never null, and the array order is kept.
     * The wrappers hold only the row data, so they stay usable after the factory is closed.
     */
    private Iterator<RemoteRepositoryImpl> convert(RemoteData[] datas) {
        Vector<RemoteRepositoryImpl> vec = new Vector<RemoteRepositoryImpl>();
        if (datas != null && datas.length > 0)
            for (int i = 0; i < datas.length; i++) {
                vec.add(new RemoteRepositoryImpl(this, datas[i]));
            }
        return vec.iterator();
    }

    /**
     * Same open, query and wrap pattern as convert, but it builds category wrappers filtered by
     * type only.
     */
    @Override
    public Iterator<RemoteCategoryImpl> getAllCategories(int type) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData[] datas = dao.findByType(type);
            Vector<RemoteCategoryImpl> vector = new Vector<RemoteCategoryImpl>();
            if (datas != null && datas.length > 0)
                for (int i = 0; i < datas.length; i++) {
                    vector.add(new RemoteCategoryImpl(this, datas[i]));
                }
            return vector.iterator();
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public Iterator<RemoteCategoryImpl> getAllCategories(int type,
                                                         Principal localUser) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            // Filters by type and by the user's name.
            RemoteCategoryData[] datas = dao.findAll(type, localUser.getName());
            Vector<RemoteCategoryImpl> vector = new Vector<RemoteCategoryImpl>();
            if (datas != null && datas.length > 0)
                for (int i = 0; i < datas.length; i++) {
                    vector.add(new RemoteCategoryImpl(this, datas[i]));
                }
            return vector.iterator();
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public RemoteCategory getCategory(String ID) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData data = dao.findByID(ID);
            if (data == null)
                return null;
            return new RemoteCategoryImpl(this, data);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public Iterator<RemoteCategoryImpl> getAllCategories(int type,
                                                         Principal localUser, NodeDefinition definition) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            // Adds definition.getID() as a third filter, so definition must be non-null as well as
            // localUser.
            RemoteCategoryData[] datas = dao.findAll(type, localUser.getName(),
                    definition.getID());
            Vector<RemoteCategoryImpl> vector = new Vector<RemoteCategoryImpl>();
            if (datas != null && datas.length > 0)
                for (int i = 0; i < datas.length; i++) {
                    vector.add(new RemoteCategoryImpl(this, datas[i]));
                }
            return vector.iterator();
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public Iterator getAllCategories() {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData[] datas = dao.findAll();
            Vector<RemoteCategoryImpl> vector = new Vector<RemoteCategoryImpl>();
            if (datas != null && datas.length > 0)
                for (int i = 0; i < datas.length; i++) {
                    vector.add(new RemoteCategoryImpl(this, datas[i]));
                }
            return vector.iterator();
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Deletes the repository row by URL and type, then its categories by the wrapper's ID, then
     * queries by URL and type again in the same factory. Returns true only when that query finds
     * no row, so false means a row with that URL and type still exists.
     */
    public boolean remove(RemoteRepository repository) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            dao.delete(repository.getURL(), repository.getType());
            RemoteCategoryDao categoryDao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            categoryDao.removeByRepository(repository.getID());
            RemoteData data = dao.findByURL(repository.getURL(), repository
                    .getType());
            if (data == null) {
                return true;
            }
            return false;
        } catch (SQLException se) {
            // Unlike the read methods, this rolls back, because a failure can come after the
            // delete.
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public RepositoryCollection getRemoteRepositoryCollection(
            Principal principal, int type) {
        // A new collection on each call; it loads that principal's repositories lazily on first
        // use.
        return new RepositoryCollectionImpl(this, principal, type);
    }

    @Override
    public RemoteRepository getRepository(String ID) {
        DaoFactory factory = newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            // Looks up by primary ID rather than by URL and type; returns null when no row
            // matches.
            RemoteData data = dao.findByID(ID);
            if (data == null) {
                return null;
            }
            return new RemoteRepositoryImpl(this, data);
        } catch (SQLException se) {
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public LogManager getLogManager(Principal principal) {
        // A new LogManagerImpl on each call, bound to this manager and the principal.
        return new LogManagerImpl(this, principal);
    }
}
