/*
 * Declares storage of default property values per remote category: values are inserted as whole
 * objects, read or removed by property name plus category ID, or listed for a whole category.
 */
package com.braravik.longcon.repository.remote.dao;

import com.braravik.common.dao.Dao;
import com.braravik.longcon.repository.remote.data.RemotePropertyValueData;

import java.sql.SQLException;

/**
 * 远程下载属性默认值的管理。
 * 
 * 远程下载文件属性默认值，主要是将远程库的属性值映射到本地与远程对应的种类上
 * 
 */
public interface RemotePropertyDefaultValueDao extends Dao{
    public void insert(RemotePropertyValueData value) throws SQLException;
    
    public String findByProperty(String property, String remoteCategoryID) throws SQLException;
    public void removeByProperty(String property, String remoteCategoryID) throws SQLException;
    
    public RemotePropertyValueData[] findByCategory(String remoteCategoryID) throws SQLException;
}
