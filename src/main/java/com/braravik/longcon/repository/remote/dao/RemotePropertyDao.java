/*
 * Declares storage for properties of remote download files, each property scoped to one remote
 * category ID.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;
import com.braravik.longcon.repository.remote.data.RemotePropertyData;

import java.sql.SQLException;

/**
 * 远程下载文件属性的管理
 */
public interface RemotePropertyDao extends Dao{
    public void insert(RemotePropertyData data) throws SQLException;

    public void update(RemotePropertyData data) throws SQLException;
    
    public RemotePropertyData[] findByRemoteCategoryID(String remoteCategoryID) throws SQLException;
    /**
     * Like findByRemoteCategoryID, but only the properties that have a default value.
     */
    public RemotePropertyData[] findDefaultValuesByCategory(String remoteCategoryID) throws SQLException;
    
    /**
     * Looks up a single property of a category by name and returns it as a String;
     * removeByProperty takes the same key pair and also returns a String.
     */
    public String findByProperty(String property, String remoteCategoryID) throws SQLException;
    public String removeByProperty(String property, String remoteCategoryID) throws SQLException;
}
