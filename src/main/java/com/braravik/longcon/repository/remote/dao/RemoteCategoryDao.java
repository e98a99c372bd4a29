/*
 * Declares storage for remote category rows. Each row ties a remote repository ID to a remote
 * category ID, a bound local category, a type, and auto-update and auto-match flags. Single-key
 * lookups return one row or null, wider lookups return arrays, and every call can throw
 * SQLException.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;

import java.sql.SQLException;

public interface RemoteCategoryDao extends Dao{
    public void insert(RemoteCategoryData data) throws SQLException;
    
    /**
     * Removes one row by its own ID, whereas removeByRepository removes every row belonging to one
     * remote repository.
     */
    public void delete(String ID) throws SQLException;
    public void removeByRepository(String remoteID) throws SQLException;
    
    public RemoteCategoryData findByID(String ID) throws SQLException;

    public void update(RemoteCategoryData data) throws SQLException;
    
    /**
     * 获取远程数据库的种类数据
     * @param remoteID
     * @return
     * @throws SQLException
     */
    public RemoteCategoryData[] findByRemoteID(String remoteID) throws SQLException;
    
    public RemoteCategoryData[] findByType(int type) throws SQLException;
    
    /**
     * 获取所有的远程数据库的种类
     * 
     * @return
     * @throws SQLException
     */
    public RemoteCategoryData[] findAll() throws SQLException;
    /**
     * Filters by the bound local category as well as by the type and user of the owning remote
     * row.
     */
    public RemoteCategoryData[] findAll(int type,String localUserID, String localCategory) throws SQLException;
    
    public RemoteCategoryData[] findAll(int type,String localUserID) throws SQLException;
    
    /**
     * 判断是否存在该远程数据库和类别，如果存在则返回该类别数据，否则返回为空
     * @param repositoryID
     * @param localID
     * @param remoteID
     * @return
     * @throws SQLException
     */
    public RemoteCategoryData find(String repositoryID, String localID, String remoteID) throws SQLException;
    
}
