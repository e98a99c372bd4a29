/*
 * Declares storage for remote log rows, which can be found by ID, type, user, or user and type
 * together, plus free-form queries.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.remote.data.RemoteLogData;

import java.sql.SQLException;

public interface RemoteLogDao extends Dao{
    public void insert(RemoteLogData data) throws SQLException;
    
    public RemoteLogData findByID(String ID) throws SQLException;

    public void deleteByID(String ID) throws SQLException;
    public void update(RemoteLogData data) throws SQLException;
    
    public RemoteLogData[] findByType(int type) throws SQLException;
    public RemoteLogData[] findAll() throws SQLException;
    public RemoteLogData[] findByUser(String userID) throws SQLException; 
    
    public RemoteLogData[] findByUserAndType(String userID, int type) throws SQLException;
    
    /**
     * Runs caller-supplied SQL with bound parameters and returns one page of count rows starting
     * at offset; countResultNum takes the same SQL and parameters and returns the total as a long.
     */
    public RemoteLogData[] search(String sql, SQLParameter[] parameters, int offset, int count) throws SQLException;
    public long countResultNum(String sql, SQLParameter[] parameters) throws SQLException;
}
