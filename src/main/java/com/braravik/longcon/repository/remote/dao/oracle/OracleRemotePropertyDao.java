/*
 * Keeps the mapping rows in remote_property that bind a remote category's property to a local
 * property, with a display name, an editor type and an optional default value. Rows are addressed
 * by the pair of REMOTE_CATEGORY_ID and REMOTE_CATEGORY_PROPERTY in update, findByProperty and
 * removeByProperty. List queries go through retrieve, which maps each row through populate, while
 * findByProperty reads a single column with queryString. Each method closes its statement in
 * finally.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDao;
import com.braravik.longcon.repository.remote.data.RemotePropertyData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRemotePropertyDao extends JdbcDao implements RemotePropertyDao{
	private static final Log log = LogFactory.getLog(OracleRemotePropertyDao.class);
	// 远程同步目录属性
    /** 新增目录属性映射*/
    private static final String SQL_INSERT = " Insert Into remote_property(REMOTE_CATEGORY_ID, REMOTE_CATEGORY_PROPERTY, DISPLAY_NAME, BOUND_PROPERTY,EDITORTYPE, DEFAULTVALUE) Values(?,?,?,?,?,?) ";
    /**更新新建目录属性映射*/
    private static final String SQL_update = " update remote_property set DISPLAY_NAME=?, BOUND_PROPERTY=?, EDITORTYPE=?, DEFAULTVALUE=? where REMOTE_CATEGORY_ID=? and REMOTE_CATEGORY_PROPERTY=? ";
    /** 根据远程目录ID查询目录属性*/
    private static final String SQL_FIND_BY_REMOTECATEGORYID = " Select * From remote_property t Where t.REMOTE_CATEGORY_ID =? ";
    
    
    /** 查询默认值*/
    private static final String SQL_FINDValues_BY_REMOTECATEGORYID = " Select * From remote_property t Where t.REMOTE_CATEGORY_ID =? and t.DEFAULTVALUE is not null ";
    /** 根据远程目录ID和属性查找绑定的属性*/
    private static final String SQL_FIND_BY_REMOTEPROPERTY = " Select BOUND_PROPERTY From remote_property t Where t.REMOTE_CATEGORY_ID = ? And t.REMOTE_CATEGORY_PROPERTY = ? ";
    /** 根据远程目录ID和属性移除属性 */
    private static final String SQL_REMOVE = " Delete From remote_property t Where t.REMOTE_CATEGORY_ID = ? And t.REMOTE_CATEGORY_PROPERTY = ? ";
    
	/** 新增服务器远程目录属性和本地目录属性的绑定 */
	public void insert(RemotePropertyData data) throws SQLException{
		PreparedStatement statement = null;
		try {
			// Binding order follows the column list of SQL_INSERT; the default value may be null,
			// and rows whose default value is NULL are left out by findDefaultValuesByCategory.
			statement=this.connection.prepareStatement(SQL_INSERT);
			statement.setString(1,data.getRemoteCategoryID());
			statement.setString(2, data.getRemoteCategoryProperty());
			statement.setString(3,data.getDisplayName());
			statement.setString(4, data.getBoundProperty());
			statement.setString(5, data.getEditorType());
			statement.setString(6, data.getDefaultValue());	
			statement.executeUpdate();
		} finally {
			this.close(statement);
		}
		
	}
	/** 更新绑定属性*/
	public void update(RemotePropertyData data) throws SQLException{
		PreparedStatement statement = null;
		try {
			// The two key columns are bound last, at 5 and 6, because they sit in the WHERE
			// clause; the key pair itself cannot be changed through update.
			statement=this.connection.prepareStatement(SQL_update);
			statement.setString(1,data.getDisplayName());
			statement.setString(2, data.getBoundProperty());
			statement.setString(3, data.getEditorType());
			statement.setString(4,data.getDefaultValue());
			statement.setString(5, data.getRemoteCategoryID());
			statement.setString(6, data.getRemoteCategoryProperty());
			statement.executeUpdate();			
		} finally {
			this.close(statement);
		}
		
	}
	/** 通过远程目录ID查询目录属性*/
	public RemotePropertyData[] findByRemoteCategoryID(String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement=this.connection.prepareStatement(SQL_FIND_BY_REMOTECATEGORYID);
			statement.setString(1, remoteCategoryID);
			// Returns every property row of the category, or an empty array when it has none.
			return retrieve(statement,SQL_FIND_BY_REMOTECATEGORYID);
		} finally {
			this.close(statement);
		}
	}
	/** 通过远程目录ID查询所有有默认值的属性*/
	public RemotePropertyData[] findDefaultValuesByCategory(String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement=this.connection.prepareStatement(SQL_FINDValues_BY_REMOTECATEGORYID);
			statement.setString(1, remoteCategoryID);
			// Same as findByRemoteCategoryID, except that the SQL drops rows whose DEFAULTVALUE is
			// NULL.
			return retrieve(statement,SQL_FINDValues_BY_REMOTECATEGORYID);
			
		} finally {
			this.close(statement);
		}
	}
	/** 通过远程目录ID和属性查找绑定本地的属性*/
	public String findByProperty(String contentProperty, String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement=this.connection.prepareStatement(SQL_FIND_BY_REMOTEPROPERTY);
			// The arguments arrive as (contentProperty, remoteCategoryID) but are bound in the
			// opposite order, category first, to match the WHERE clause.
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			 // SQL_FIND_BY_REMOTEPROPERTY selects only BOUND_PROPERTY, so the string read by
			 // queryString is the bound local property.
			 return this.queryString(statement);
		} finally {
			this.close(statement);
		}

	}
	/** 通过远程目录ID和属性移除属性*/
	public String removeByProperty(String contentProperty, String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement=this.connection.prepareStatement(SQL_REMOVE);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			// Every row matching the category and property pair is deleted; the same reversed
			// argument order applies as in findByProperty.
			statement.executeUpdate();
		} finally { 
			this.close(statement);
		}
		// Returns null in every case, whether or not a row was deleted.
		return null;
	}
	private RemotePropertyData[] retrieve(PreparedStatement statement, String sql) throws SQLException {
        long start = 0l;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        // retrieve executes the query and closes both the ResultSet and the statement; the
        // caller's finally then calls close on the same statement again.
        ResultSet rs = statement.executeQuery();
        if (log.isTraceEnabled()) {
            log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
        }
        // Each row becomes a new RemotePropertyData through populate; no rows gives an empty
        // array.
        ArrayList<RemotePropertyData> result = new ArrayList<RemotePropertyData>();
        while (rs.next()) {
        	RemotePropertyData group = new RemotePropertyData();
            this.populate(rs, group);
            result.add(group);
        }

        rs.close();
        statement.close();
        return result.toArray(new RemotePropertyData[result.size()]);

	} 

	 /** 将数据库行数据和远程目录属性数据进行关联 */
    protected void populate(ResultSet rs, RemotePropertyData data) throws SQLException {
        data.setRemoteCategoryID(rs.getString("REMOTE_CATEGORY_ID"));
        data.setRemoteCategoryProperty(rs.getString("REMOTE_CATEGORY_PROPERTY"));
        data.setDisplayName(rs.getString("DISPLAY_NAME"));
        data.setBoundProperty(rs.getString("BOUND_PROPERTY"));
        data.setEditorType(rs.getString("EDITORTYPE"));
        data.setDefaultValue(rs.getString("DEFAULTVALUE"));
    }
}
