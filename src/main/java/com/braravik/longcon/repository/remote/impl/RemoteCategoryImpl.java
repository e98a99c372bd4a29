/*
 * Represents one remote category backed by a RemoteCategoryData row and manages the property
 * mapping rows stored for it. Getters read the held data object; each setter of a category field
 * changes that object and then writes the whole row through save, so each such setter costs one
 * update. Each database operation opens its own DaoFactory, closes it in finally and wraps
 * SQLException in DatabaseException, with the writing operations rolling back first. Property rows
 * are tied to the category by its ID and are queried afresh on every call, never cached here.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteProperty;
import com.braravik.longcon.repository.remote.RemoteRepository;
import com.braravik.longcon.repository.remote.dao.RemoteCategoryDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;
import com.braravik.longcon.repository.remote.data.RemoteData;
import com.braravik.longcon.repository.remote.data.RemotePropertyData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <p>Title: RemoteCategoryImpl</p>
 * <p>Description:Remote分类</p>
 */
public class RemoteCategoryImpl implements RemoteCategory {

  private RemoteManagerExt repository;
  private RemoteCategoryData data;

  public RemoteCategoryImpl(RemoteManagerExt repository, RemoteCategoryData data) {
    this.repository = repository;
    this.data = data;
  }
  public String getID() {
    return data.getID();
  }

  public String getCategoryID() {
    return data.getCategoryID();
  }

  /**
   * Loads the owning remote by the remote ID held in the data; a missing row yields null rather
   * than an exception. Each call queries again and builds a new RemoteRepositoryImpl.
   */
  public RemoteRepository getRepository() {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemoteDao dao = (RemoteDao)factory.getDao(RemoteDao.class);
      RemoteData data = dao.findByID(this.data.getRemoteID());
      if(data == null){
        return null;
      }
      return new RemoteRepositoryImpl(repository, data);
    } catch (SQLException se) {
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  public String getDisplayName() {
    return data.getDisplayName();
  }

  public void setDisplayName(String displayName) {
    data.setDisplayName(displayName);
    save();
  }

  public String getDescription() {
    return data.getDescription();
  }

  public void setDescription(String description) {
    data.setDescription(description);
    save();
  }

  public void setCreateDate(Date createDate) {
    data.setCreateTime(createDate);
    save();
  }

  public Date getCreateDate() {
    return data.getCreateTime();
  }

  public void setLastUpdateTime(Date lastUpdateTime) {
    data.setLastUpdateTime(lastUpdateTime);
    save();
  }

  public Date getLastUpdateTime() {
    return data.getLastUpdateTime();
  }

  /**
   * Resolved from the stored definition ID on each call through the repository's definition
   * manager.
   */
  public NodeDefinition getBindingCategory() {
    return repository.getRepository().getDefinitionManager().getDefinition(data.getBindingCategory());
  }

  /**
   * Only the definition's ID is stored, so bindingCategory must not be null.
   */
  public void setBindingCategory(NodeDefinition bindingCategory) {
    data.setBindingCategory(bindingCategory.getID());
    save();
  }

  /**
   * Inserts a new row linking contentProperty to sourceProperty under this category's ID; the
   * returned wrapper holds that same data object.
   */
  public RemoteProperty setPropertyMapping(String contentProperty, String sourceProperty) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      RemotePropertyData data = new RemotePropertyData();
      data.setRemoteCategoryID(getID());
      data.setRemoteCategoryProperty(contentProperty);
      data.setBoundProperty(sourceProperty);
      dao.insert(data);
      return new RemotePropertyImpl(repository, data);
    } catch (SQLException se) {
      factory.rollback();
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  /**
   * Same insert as setPropertyMapping, but the bound property is left unset.
   */
  public RemoteProperty addRemoteProperty(String contentProperty) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      RemotePropertyData data = new RemotePropertyData();
      data.setRemoteCategoryID(getID());
      data.setRemoteCategoryProperty(contentProperty);
      dao.insert(data);
      return new RemotePropertyImpl(repository, data);
    } catch (SQLException se) {
      factory.rollback();
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  public void removeRemoteProperty(String contentProperty) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      dao.removeByProperty(contentProperty, getID());
    } catch (SQLException se) {
      factory.rollback();
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  public String getPropertyMapping(String contentProperty) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      return dao.findByProperty(contentProperty, getID());
    } catch (SQLException se) {
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  /**
   * The update is keyed by this category's ID and contentProperty; the stored row keeps its other
   * fields.
   */
  public void setDefaultMappingValue(String contentProperty, String value) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      // Every row of this category whose content property equals the argument is updated, so
      // duplicate rows all receive the same default; when no row matches, nothing is written and
      // no error is raised.
      for (RemotePropertyData data : dao.findByRemoteCategoryID(getID())) {
        if (data.getRemoteCategoryProperty().equals(contentProperty)) {
          data.setDefaultValue(value);
          dao.update(data);
        }
      }
    } catch (SQLException se) {
      factory.rollback();
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  public void removeDefaultMappingValue(String contentProperty) {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      for (RemotePropertyData data : dao.findByRemoteCategoryID(getID())) {
        if (data.getRemoteCategoryProperty().equals(contentProperty)) {
          // Clearing stores null as the default instead of deleting the row, so the mapping itself
          // stays.
          data.setDefaultValue(null);
          dao.update(data);
        }
      }
    } catch (SQLException se) {
      factory.rollback();
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  /**
   * Builds the full default map with one query on every call and picks one entry; null when the
   * property has no entry.
   */
  public String getDefaultMappingValue(String contentProperty) {
    return getDefaultValues().get(contentProperty);
  }

  public boolean isAutoUpdated() {
    return data.isAutoUpdate();
  }

  public void setAutoUpdated(boolean autoUpdated) {
    data.setAutoUpdate(autoUpdated);
    save();
  }

  /**
   * Writes the whole held data object, so every field currently in it is persisted, not only the
   * one just set.
   */
  private void save(){
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemoteCategoryDao dao = (RemoteCategoryDao) factory.getDao(RemoteCategoryDao.class);
      dao.update(data);
    } catch (SQLException ex) {
      factory.rollback();
      throw new DatabaseException(ex);
    } finally {
      factory.close();
    }
  }

  /**
   * The wrappers are collected into a fresh Vector while the factory is open, so iterating after
   * the call needs no database session; no rows gives an empty iterator.
   */
  public Iterator<RemoteProperty> getProperties() {
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      RemotePropertyData[] datas = dao.findByRemoteCategoryID(getID());
      Vector<RemoteProperty> v = new Vector<RemoteProperty>();
      if (datas != null && datas.length > 0) {
        for (int i = 0; i < datas.length; i++) {
          v.add(new RemotePropertyImpl(repository, datas[i]));
        }
      }
      return v.iterator();
    } catch (SQLException se) {
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
  }

  public boolean isAutoMatched() {
    return data.isAutoMatch();
  }

  public void setAutoMatched(boolean autoMatched) {
    data.setAutoMatch(autoMatched);
    save();
  }

  /**
   * One entry per row returned for this category, keyed by content property; when two rows share a
   * property the later one wins. A null or empty result gives an empty map.
   */
  public Map<String, String> getDefaultValues() {
    Map<String, String> valueMap = new HashMap<String, String> ();
    DaoFactory factory = repository.newDaoFactory();
    try {
      factory.open();
      RemotePropertyDao dao = (RemotePropertyDao) factory.getDao(RemotePropertyDao.class);
      RemotePropertyData[] datas = dao.findDefaultValuesByCategory(getID());
      if (datas != null && datas.length > 0) {
        for (int i = 0; i < datas.length; i++) {
          valueMap.put(datas[i].getRemoteCategoryProperty(), datas[i].getDefaultValue());
        }
      } else {
        return valueMap;
      }
    } catch (SQLException se) {
      throw new DatabaseException(se);
    } finally {
      factory.close();
    }
    return valueMap;
  }

  /**
   * Two wrappers are equal when their IDs are equal, even if their held data differs; subclass
   * instances also qualify because instanceof is used.
   */
  public boolean equals(Object anObj) {
    if (this == anObj) {
      return true;
    } else if (anObj instanceof RemoteCategoryImpl) {
      RemoteCategoryImpl objData = (RemoteCategoryImpl) anObj;
      if (this.getID().equals(objData.getID())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /** The ID's hash, as equals compares IDs. */
  public int hashCode() {
    return getID().hashCode();
  }
}
