/*
 * Wraps one stored remote property row and keeps it in memory. Getters read the cached row. Every
 * setter changes one field and then writes the whole row straight back through a fresh DAO factory
 * taken from the owning manager.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.longcon.repository.remote.RemoteProperty;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDao;
import com.braravik.longcon.repository.remote.data.RemotePropertyData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.sql.SQLException;

public class RemotePropertyImpl implements RemoteProperty {

    /**
     * Used only to obtain new DAO factories in save.
     */
    private RemoteManagerExt repository;
    private RemotePropertyData data;

    public RemotePropertyImpl(RemoteManagerExt repository,
                              RemotePropertyData data) {
        this.repository = repository;
        this.data = data;
    }

    @Override
    public String getPropertyID() {
        // The ID is taken from the row's remote category property field.
        return data.getRemoteCategoryProperty();
    }

    @Override
    public String getDisplayName() {
        return data.getDisplayName();
    }

    @Override
    public void setDisplayName(String displayName) {
        data.setDisplayName(displayName);
        save();
    }

    @Override
    public String getBindingProperty() {
        return data.getBoundProperty();
    }

    @Override
    public void setBindingProperty(String bindingProperty) {
        data.setBoundProperty(bindingProperty);
        save();
    }

    @Override
    public String getPropertyEditorType() {
        return data.getEditorType();
    }

    @Override
    public void setPropertyEditorType(String type) {
        data.setEditorType(type);
        save();
    }

    @Override
    public void setDefaultValue(String value) {
        data.setDefaultValue(value);
        save();
    }

    @Override
    public String getDefaultValue() {
        return data.getDefaultValue();
    }

    /**
     * Writes every field of the row, not only the one just changed. If the update fails, the
     * database change is rolled back, but the in-memory field keeps the new value.
     */
    private void save() {
        DaoFactory factory = repository.newDaoFactory();
        try {
            factory.open();
            RemotePropertyDao dao = (RemotePropertyDao) factory
                    .getDao(RemotePropertyDao.class);
            dao.update(data);
        } catch (SQLException se) {
            factory.rollback();
            throw new DatabaseException(se);
        } finally {
            factory.close();
        }
    }

}
