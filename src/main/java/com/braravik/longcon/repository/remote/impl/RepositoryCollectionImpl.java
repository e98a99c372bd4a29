/*
 * Gives one user's view of the remote repositories of one type. The principal must be a
 * PassportIdentity, whose ID is used both to load rows and to stamp new ones. Rows are cached in a
 * map keyed by repository ID, which is loaded lazily on first use. Adding and removing write to
 * the database first and then update the map, and lookups scan only the cached map.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.common.util.DesEncrypter;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.RepositoryCollection;
import com.braravik.longcon.repository.remote.dao.RemoteCategoryDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.data.RemoteData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;
import com.braravik.longcon.security.PassportIdentity;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class RepositoryCollectionImpl implements RepositoryCollection {
    /**
     * Shares the key with RemoteRepositoryImpl, so passwords encrypted here decrypt in
     * RemoteRepositoryImpl.getPassword.
     */
    protected static final String DES_KEY = RemoteRepositoryImpl.DES_KEY;
    private RemoteManagerExt provider;
    private PassportIdentity principal;
    private int type;
    /**
     * Null until repositories() first runs. After that it is not reloaded, so rows added through
     * other objects are not seen.
     */
    private Map<String, RemoteRepository> repositories;

    public RepositoryCollectionImpl(RemoteManagerExt provider,
                                    Principal principal, int type) {
        this.provider = provider;
        // The cast throws ClassCastException here for any other kind of Principal.
        this.principal = (PassportIdentity) principal;
        this.type = type;
        repositories = null;
    }

    /**
     * Encrypts the password before the insert, so the row never holds the plain password.
     */
    @Override
    public RemoteRepository addRepository(String URL, String displayName,
                                          String username, String password) {
        DaoFactory factory = provider.newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            RemoteData data = new RemoteData();
            data.setURL(URL);
            data.setDisplayName(displayName);
            data.setCreateTime(new Date());
            data.setType(type);
            data.setUserID(principal.getID());
            data.setUsername(username);
            DesEncrypter encrypter = new DesEncrypter(DES_KEY);
            password = encrypter.encrypt(password);

            data.setPassword(password);
            dao.insert(data);
            RemoteRepository result = new RemoteRepositoryImpl(provider, data);
            // If the map has not been loaded yet, repositories() loads it from the database first,
            // which may already contain the new row. Because the key is the ID, this put then just
            // replaces that entry.
            repositories().put(result.getID(), result);
            return result;
        } catch (SQLException ex) {
            factory.rollback();
            throw new DatabaseException(ex);
        } finally {
            factory.close();
        }
    }

    /**
     * Loads on the first call only, keyed by ID, so each stored row appears once.
     */
    private Map<String, RemoteRepository> repositories() {
        if (repositories == null) {
            repositories = new HashMap<String, RemoteRepository>();
            DaoFactory factory = provider.newDaoFactory();
            try {
                factory.open();
                RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
                RemoteData[] datas = dao.findByUser(principal.getID(), type);
                if (datas != null && datas.length > 0)
                    for (int i = 0; i < datas.length; i++) {
                        RemoteRepository result = new RemoteRepositoryImpl(provider,
                                datas[i]);
                        repositories.put(result.getID(), result);
                    }
            } catch (SQLException ex) {
                factory.rollback();
                throw new DatabaseException(ex);
            } finally {
                factory.close();
            }
        }
        return repositories;
    }

    /**
     * Compares URLs without regard to case and returns the first match in hash-map order. A null
     * URL matches nothing, so the result is null.
     */
    @Override
    public RemoteRepository getRepository(String URL) {
        Iterator<?> elements = elements();
        RemoteRepository ele = null;
        while (elements.hasNext()) {
            ele = (RemoteRepository) elements.next();
            if (ele.getURL().equalsIgnoreCase(URL))
                return ele;
        }
        return null;
    }

    /**
     * Deletes the repository row by ID and then its categories. The cached map is updated only
     * when both deletes succeed.
     */
    @Override
    public void removeRepository(RemoteRepository repository) {
        DaoFactory factory = provider.newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            dao.deleteByID(repository.getID());
            ((RemoteCategoryDao) factory.getDao(RemoteCategoryDao.class))
                    .removeByRepository(repository.getID());
            repositories().remove(repository.getID());
        } catch (SQLException ex) {
            factory.rollback();
            throw new DatabaseException(ex);
        } finally {
            factory.close();
        }
    }

    /**
     * Filters by type again and copies the matches into a new Vector, so later changes to the map
     * do not affect an iterator already returned.
     */
    @Override
    public Iterator<RemoteRepository> elements() {
        Iterator<?> all = repositories().values().iterator();
        Vector<RemoteRepository> v = new Vector<RemoteRepository>();
        RemoteRepository item = null;
        while (all.hasNext()) {
            item = (RemoteRepository) all.next();
            if (item.getType() == type)
                v.add(item);
        }
        return v.iterator();
    }

}
