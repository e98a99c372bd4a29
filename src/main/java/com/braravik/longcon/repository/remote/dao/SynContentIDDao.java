/*
 * Declares storage of links from a content ID to a definition ID and a remote ID; rows are
 * inserted with all three values and deleted by content ID alone.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;
import java.util.Map;

/**
 * 远程下载关系表的管理
 * 
 */
public interface SynContentIDDao extends Dao{
   
    public void insert(String contentID, String definition, String remoteID) throws SQLException;
    public void delete(String contentID) throws SQLException;
    
    /**
     * 从远程库获取到的长微皮的最新ID,以及该规则的ID
     * @return
     * @throws SQLException
     */
    public Map<String, String> find() throws SQLException;
    
    /**
     * 根据content ID获取content的给定的规则ID
     * @param contentID
     * @return
     * @throws SQLException
     */
    public String findDefinition(String contentID) throws SQLException;
}
