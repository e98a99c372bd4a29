/*
 * Declares storage for remote download rows. A row is addressed either by its own ID or by a URL
 * paired with an integer type, and rows can be listed by type or by user. The stored user name and
 * password are read separately, each keyed by the remote ID.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;
import com.braravik.longcon.repository.remote.data.RemoteData;

import java.sql.SQLException;

/**
 * 远程下载数据表的管理
 */
public interface RemoteDao extends Dao{
    public void insert(RemoteData data) throws SQLException;
    
    public RemoteData findByURL(String url, int type) throws SQLException;

    public RemoteData findByID(String ID) throws SQLException;

    public void deleteByID(String ID) throws SQLException;
    public void update(RemoteData data) throws SQLException;
    /**
     * Removes rows by the URL and type pair instead of by ID.
     */
    public void delete(String url, int type) throws SQLException;
    /**
     * Like delete(String, int), but removes only the given user's row.
     */
    public void delete(String url, int type, String userID) throws SQLException;
    
    public RemoteData[] findByType(int type) throws SQLException;
    public RemoteData[] findAll() throws SQLException;
    public RemoteData[] findByUser(String userID, int type) throws SQLException;
    public RemoteData[] findByUser(String userID) throws SQLException; 
    
    public String findUserName(String remoteID) throws SQLException;
    
    public String findPassword(String remoteID) throws SQLException;
}
