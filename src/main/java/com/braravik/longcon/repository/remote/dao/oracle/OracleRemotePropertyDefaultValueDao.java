/*
 * Stores default values for remote properties in remote_property_default, with one row holding a
 * category ID, a remote property ID and a value. insert writes a row, and findByProperty and
 * removeByProperty address rows by the category and property pair. findByCategory lists a
 * category's rows through retrieve and populate. Each method closes its statement in finally.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDefaultValueDao;
import com.braravik.longcon.repository.remote.data.RemotePropertyValueData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRemotePropertyDefaultValueDao extends JdbcDao implements RemotePropertyDefaultValueDao{
	private static final Log log = LogFactory.getLog(OracleRemotePropertyDefaultValueDao.class);
	/** 设置内容默认属性*/
	private static final String SQL_INSERT = " Insert Into REMOTE_PROPERTY_DEFAULT(CATEGORYID,REMOTE_ID,VALUE)   Values(?,?,?) ";
	/** 根据属性查找值*/
    private static final String SQL_FIND_BY_Property ="select * from remote_property_default t where t.categoryid=? and t.REMOTE_ID=?";
    /** 根据属性删除值*/
    private static final String SQL_DELETE_BY_Property="delete from remote_property_default t where t.categoryid=? and t.REMOTE_ID=?";
    /** 根据远程目录ID查找所有的属性*/
    private static final String SQL_FIND_BY_Category="select * from remote_property_default t where t.categoryid=? ";
    
	/** 设置内容默认属性*/
	public void insert(RemotePropertyValueData data) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_INSERT);
			// Columns are bound as category, remote property ID and value, in the order of
			// SQL_INSERT.
			statement.setString(1, data.getRemoteCategoryID());
			statement.setString(2, data.getRemotePropertyID());
			statement.setString(3, data.getValue());
			statement.executeUpdate();
		} finally {
			this.close(statement);
		}	
	}
	/**
	 * Looks up the row for a category and property; the parameters come in as (contentProperty,
	 * remoteCategoryID) but the category binds to the first placeholder. The SQL selects all
	 * columns, so queryString decides which value comes back.
	 */
	public String findByProperty(String contentProperty,String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_Property);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			return  this.queryString(statement);
		} finally {
			this.close(statement);
		}	
	}
	/**
	 * Deletes every row matching the category and property pair; as in findByProperty,
	 * remoteCategoryID binds to the first placeholder.
	 */
	public void removeByProperty(String contentProperty,String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_DELETE_BY_Property);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			statement.executeUpdate();
		} finally {
			this.close(statement);
		}	
	}
	/**
	 * Returns all default-value rows of a category, or an empty array when there are none.
	 */
	public RemotePropertyValueData[] findByCategory(String remoteCategoryID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_Category);
			statement.setString(1, remoteCategoryID);
			return retrieve(statement,SQL_FIND_BY_Category);
		} finally {
			this.close(statement);
		}	
	}
	/** 查询远程属性默认值 */
	private RemotePropertyValueData[] retrieve(PreparedStatement statement, String sql) throws SQLException {
        long start = 0l;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        // The query is executed here and both the ResultSet and the statement are closed before
        // returning; the caller's finally closes the statement again.
        ResultSet rs = statement.executeQuery();
        if (log.isTraceEnabled()) {
            log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
        }
        ArrayList<RemotePropertyValueData> result = new ArrayList<RemotePropertyValueData>();
        while (rs.next()) {
        	RemotePropertyValueData group = new RemotePropertyValueData();
            this.populate(rs, group);
            result.add(group);
        }

        rs.close();
        statement.close();
        return result.toArray(new RemotePropertyValueData[result.size()]);

	} 

	 /** 将数据库行数据和远程属性默认值数据进行关联 */
    protected void populate(ResultSet rs, RemotePropertyValueData data) throws SQLException {
        // CATEGORYID fills remoteCategoryID and REMOTE_ID fills remotePropertyID, the same columns
        // the lookup and delete SQL filter on.
        data.setRemoteCategoryID(rs.getString("CATEGORYID"));
        data.setRemotePropertyID(rs.getString("REMOTE_ID"));
      data.setValue(rs.getString("VALUE"));
       
    }
	
	
	
}
