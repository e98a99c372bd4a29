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
     * Takes a category ID, whereas findByRemoteCategoryID takes a remote category ID.
     */
    public RemotePropertyData[] findDefaultValuesByCategory(String categoryID) throws SQLException;
    
    /**
     * Gives one property value for a category and property name pair.
     */
    public String findByProperty(String remoteCategoryID, String property) throws SQLException;
    public String removeByProperty(String remoteCategoryID, String property) throws SQLException;
}
