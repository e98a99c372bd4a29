/*
 * Wraps one stored remote repository row for a caller. Simple getters read the cached row, and
 * setDisplayName persists the row at once. Category methods open a fresh DAO factory from the
 * owning manager on each call and wrap the rows they find in RemoteCategoryImpl. New categories
 * inherit this repository's ID and type. The password is kept encrypted in the row and decrypted
 * only when read, and two wrappers are equal when their IDs match.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.common.util.DesEncrypter;
import com.braravik.common.util.ListRangeIterator;
import com.braravik.common.util.RangeIterator;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.dao.RemoteCategoryDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;
import com.braravik.longcon.repository.remote.data.RemoteData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class RemoteRepositoryImpl implements RemoteRepository {
    // The key of the stored passwords: system property longcon.remote.desKey, else the key they
    // have always been stored under (a password stored under one key does not decrypt under another).
    protected static final String DES_KEY = System.getProperty("longcon.remote.desKey", "DES_KEY_PLACEHOLDER");
    /**
     * The owning manager, used for new DAO factories and handed on to every category wrapper
     * created here.
     */
    private RemoteManagerExt repository;
    /**
     * Row data, possibly the same instance that the creator inserted or loaded.
     */
    private RemoteData data;

    public RemoteRepositoryImpl(RemoteManagerExt repository, RemoteData data) {
        this.repository = repository;
        this.data = data;
    }

    @Override
    public String getURL() {
        return data.getURL();
    }

    @Override
    public String getID() {
        return data.getID();
    }

    @Override
    public int getType() {
        return data.getType();
    }

    @Override
    public String getDisplayName() {
        return data.getDisplayName();
    }

    @Override
    public void setDisplayName(String name) {
        data.setDisplayName(name);
        save();
    }

    /**
     * Reads only the categories whose remote ID is this repository's ID. When none are found it
     * returns an empty ListRangeIterator, never null.
     */
    @Override
    public RangeIterator<RemoteCategoryImpl> getCategories() {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData[] datas = dao.findByRemoteID(data.getID());
            Vector<RemoteCategoryImpl> vector = new Vector<RemoteCategoryImpl>();
            if (datas != null && datas.length > 0)
                for (int i = 0; i < datas.length; i++) {
                    vector.add(new RemoteCategoryImpl(repository, datas[i]));
                }
            return new ListRangeIterator<RemoteCategoryImpl>(vector);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Copies this repository's ID and type into the new row. That copy is what lets getCategories
     * and the manager's type-filtered category queries find the category later.
     */
    @Override
    public RemoteCategory addCategory(String categoryID, String displayName) {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData data = new RemoteCategoryData();
            data.setCategoryID(categoryID);
            data.setDisplayName(displayName);
            data.setRemoteID(getID());
            data.setCreateTime(new Date());
            data.setType(getType());
            dao.insert(data);
            return new RemoteCategoryImpl(repository, data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Same as the two-argument overload, plus the local category it is bound to.
     */
    @Override
    public RemoteCategory addCategory(String categoryID, String displayName,
                                      String localCategory) {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData data = new RemoteCategoryData();
            data.setCategoryID(categoryID);
            data.setDisplayName(displayName);
            data.setRemoteID(getID());
            data.setCreateTime(new Date());
            data.setType(getType());
            data.setBindingCategory(localCategory);
            dao.insert(data);
            return new RemoteCategoryImpl(repository, data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * A null category is ignored. The delete uses only the category's own ID.
     */
    @Override
    public void remove(RemoteCategory category) {
        if (category == null)
            return;
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            dao.delete(category.getID());
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Looks up by category ID alone, so the result is not restricted to categories of this
     * repository.
     */
    @Override
    public RemoteCategory getCategory(String ID) {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData data = dao.findByID(ID);
            if (data == null)
                return null;

            return new RemoteCategoryImpl(repository, data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Restricted to this repository's ID plus the given local and remote category IDs; returns
     * null when there is no match.
     */
    @Override
    public RemoteCategory getCategory(String localID, String remoteID) {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteCategoryDao dao = (RemoteCategoryDao) factory
                    .getDao(RemoteCategoryDao.class);
            RemoteCategoryData data = dao.find(getID(), localID, remoteID);
            if (data == null)
                return null;
            return new RemoteCategoryImpl(repository, data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    /**
     * Writes the whole cached row back. On failure the in-memory display name keeps the new value.
     */
    private void save() {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemoteDao dao = (RemoteDao) factory.getDao(RemoteDao.class);
            dao.update(data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

    @Override
    public String getUsername() {
        // Stored and returned as plain text, unlike the password.
        return data.getUsername();
    }

    /**
     * The value is stored encrypted by RepositoryCollectionImpl.addRepository with the same
     * DES_KEY. A null stored value is returned as null without decrypting.
     */
    @Override
    public String getPassword() {
        String result = data.getPassword();
        if (result == null)
            return null;
        DesEncrypter encrypter = new DesEncrypter(DES_KEY);
        return encrypter.decrypt(result);
    }

    /**
     * Equality depends only on getID(), so both IDs must be non-null before comparing. A wrapper
     * that has not been saved and has no ID would fail here.
     */
    @Override
    public boolean equals(Object anObj) {
        if (this == anObj)
            return true;
        if (anObj instanceof RemoteRepositoryImpl) {
            RemoteRepositoryImpl objData = (RemoteRepositoryImpl) anObj;
            if (this.getID().equals(objData.getID()))
                return true;
            return false;
        }
        return false;
    }

}
