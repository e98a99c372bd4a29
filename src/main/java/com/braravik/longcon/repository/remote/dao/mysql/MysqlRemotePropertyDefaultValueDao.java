/*
 * Stores, reads and deletes rows of remote_property_default, each holding a value for one remote
 * property ID within a category. Every method prepares a fixed SQL string on the inherited
 * connection, binds its string arguments, executes it and closes the statement in a finally block.
 * findByCategory turns result rows into RemotePropertyValueData objects through retrieve and
 * populate, while findByProperty hands its statement to the inherited queryString. Lookup and
 * delete both select rows by the category ID together with REMOTE_ID.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDefaultValueDao;
import com.braravik.longcon.repository.remote.data.RemotePropertyValueData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlRemotePropertyDefaultValueDao extends JdbcDao implements RemotePropertyDefaultValueDao {

	private static final Log log = LogFactory.getLog(MysqlRemotePropertyDefaultValueDao.class);

	/**
	 * Column order CATEGORYID, REMOTE_ID, VALUE matches the three setString calls in insert.
	 */
	private static final String SQL_INSERT = " Insert Into REMOTE_PROPERTY_DEFAULT(CATEGORYID,REMOTE_ID,VALUE)   Values(?,?,?) ";
	private static final String SQL_FIND_BY_Property = "select * from remote_property_default t where t.categoryid=? and t.REMOTE_ID=?";
	private static final String SQL_DELETE_BY_Property = "delete from remote_property_default t where t.categoryid=? and t.REMOTE_ID=?";
	
	private static final String SQL_FIND_BY_Category = "select * from remote_property_default t where t.categoryid=? ";
	/**
	 * 保存属性默认值
	 * 
	 * @param remotePropertyDefaultValue
	 * @throws SQLException
	 */
	public void insert(RemotePropertyValueData remotePropertyDefaultValue) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, remotePropertyDefaultValue.getRemoteCategoryID());
			statement.setString(2, remotePropertyDefaultValue.getRemotePropertyID());
			statement.setString(3, remotePropertyDefaultValue.getValue());
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	/**
	 * The category ID is bound first and the property ID second, the reverse of the parameter
	 * list.
	 */
	public String findByProperty(String contentProperty, String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_Property);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			return queryString(statement);
		} finally {
			close(statement);
		}
	}

	/**
	 * Deletes every row matching the category and property pair; when none match, the update count
	 * is ignored and no error is raised.
	 */
	public void removeByProperty(String contentProperty, String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_DELETE_BY_Property);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			statement.executeUpdate();
		} finally {
			close(statement);
		}

	}
	/**
	 * Returns each default-value row of the category, or a zero-length array when there are none.
	 */
	public RemotePropertyValueData[] findByCategory(String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_Category);
			statement.setString(1, remoteCategoryID);
			return retrieve(statement, SQL_FIND_BY_Category);
		} finally {
			close(statement);
		}
	}
	/**
	 * Runs the query and builds one RemotePropertyValueData per row in result order; the sql
	 * argument only feeds the trace message.
	 */
	private RemotePropertyValueData[] retrieve(PreparedStatement statement, String sql) throws SQLException {

		long start = 0;
		if (log.isTraceEnabled())
			start = System.currentTimeMillis();

		ResultSet rs = statement.executeQuery();

		if (log.isTraceEnabled())
			log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);

		ArrayList<RemotePropertyValueData> result = new ArrayList<RemotePropertyValueData>();

		while (rs.next()) {
			RemotePropertyValueData group = new RemotePropertyValueData();
			populate(rs, group);
			result.add(group);
		}

		// The statement is closed here and again in the caller's finally block.
		rs.close();
		statement.close();

		return result.toArray(new RemotePropertyValueData[result.size()]);
	}
	/**
	 * Maps CATEGORYID, REMOTE_ID and VALUE onto the object's category ID, property ID and value.
	 */
	protected void populate(ResultSet rs, RemotePropertyValueData remotePropertyDefaultValue) throws SQLException {

		remotePropertyDefaultValue.setRemoteCategoryID(rs.getString("CATEGORYID"));
		remotePropertyDefaultValue.setRemotePropertyID(rs.getString("REMOTE_ID"));
		remotePropertyDefaultValue.setValue(rs.getString("VALUE"));

	}


}
