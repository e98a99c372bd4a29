/*
 * Wraps one RemoteLogData row: getters read the held object, setStatus persists its change through
 * save, and the category is looked up through the provider by its stored ID on each call.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteLog;
import com.braravik.longcon.repository.remote.dao.RemoteLogDao;
import com.braravik.longcon.repository.remote.data.RemoteLogData;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.sql.SQLException;
import java.util.Date;

/**
 * <p>Title: RemoteLogImpl</p>
 * <p>Description:Log impl</p>
 */
public class RemoteLogImpl implements RemoteLog {

  private RemoteManagerExt provider;
  private RemoteLogData data;

  public RemoteLogImpl(RemoteManagerExt provider, RemoteLogData data){
    this.provider = provider;
    this.data = data;
  }
  public String getID() {
    return data.getID();
  }

  public int getStatus() {
    return data.getStatus();
  }

  public String getContentID() {
    return data.getContentID();
  }

  /**
   * The new status goes into the data object and is written at once with a single update; on
   * SQLException the session is rolled back and a DatabaseException thrown, while the in-memory
   * status keeps the new value.
   */
  public void setStatus(int status) {
    data.setStatus(status);
    save();
  }

  public RemoteCategory getRemoteCategory() {
    return provider.getCategory(data.getCategoryID());
  }

  public Date getLogDate() {
    return data.getLogDate();
  }

  private void save(){
    DaoFactory factory = provider.newDaoFactory();
    try {
       factory.open();
       RemoteLogDao dao = (RemoteLogDao)factory.getDao(RemoteLogDao.class);
       dao.update(data);
     } catch (SQLException se) {
       factory.rollback();
       throw new DatabaseException(se);
     } finally {
       factory.close();
     }
  }
}
