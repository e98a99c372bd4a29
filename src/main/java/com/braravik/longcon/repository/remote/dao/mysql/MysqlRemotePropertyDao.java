/*
 * Stores and reads rows of the remote_property table, each tying a remote category and one of its
 * property names to a display name, bound property, editor type and default value. Each public
 * method prepares one fixed SQL string on the inherited connection, binds its string arguments in
 * placeholder order, runs it and closes the statement in a finally block. Queries that return
 * whole rows go through retrieve, which turns each result row into a RemotePropertyData via
 * populate, while the single-column lookup goes through the inherited queryString. Update, lookup
 * and delete all match rows on the pair of category ID and category property.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemotePropertyDao;
import com.braravik.longcon.repository.remote.data.RemotePropertyData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlRemotePropertyDao extends JdbcDao implements RemotePropertyDao {
	private static final Log log = LogFactory.getLog(MysqlRemotePropertyDao.class);

	/**
	 * Columns and placeholders line up one to one, so insert must bind the six values in this
	 * exact order.
	 */
	private static final String SQL_INSERT = " Insert Into remote_property(REMOTE_CATEGORY_ID, REMOTE_CATEGORY_PROPERTY, DISPLAY_NAME, BOUND_PROPERTY,EDITORTYPE, DEFAULTVALUE) Values(?,?,?,?,?,?) ";
	/**
	 * The key columns come last here, so update binds them as parameters 5 and 6 after the four
	 * changed values.
	 */
	private static final String SQL_update = " update remote_property set DISPLAY_NAME=?, BOUND_PROPERTY=?, EDITORTYPE=?, DEFAULTVALUE=? where REMOTE_CATEGORY_ID=? and REMOTE_CATEGORY_PROPERTY=? ";
	private static final String SQL_FIND_BY_REMOTECATEGORYID = " Select * From remote_property t Where t.REMOTE_CATEGORY_ID =? ";
	/**
	 * Same filter as the query above, but rows whose default value is NULL are skipped, so only
	 * properties that carry a default come back.
	 */
	private static final String SQL_FINDValues_BY_REMOTECATEGORYID = " Select * From remote_property t Where t.REMOTE_CATEGORY_ID =? and t.DEFAULTVALUE is not null ";
	/**
	 * Selects only BOUND_PROPERTY, matched on both key columns.
	 */
	private static final String SQL_FIND_BY_REMOTEPROPERTY = " Select BOUND_PROPERTY From remote_property t Where t.REMOTE_CATEGORY_ID = ? And t.REMOTE_CATEGORY_PROPERTY = ? ";
	private static final String SQL_REMOVE = " Delete From remote_property t Where t.REMOTE_CATEGORY_ID = ? And t.REMOTE_CATEGORY_PROPERTY = ? ";

	/**
	 * Writes one new row built from every field of the data object.
	 */
	public void insert(RemotePropertyData remoteProperty) throws SQLException {

		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, remoteProperty.getRemoteCategoryID());
			statement.setString(2, remoteProperty.getRemoteCategoryProperty());
			statement.setString(3, remoteProperty.getDisplayName());
			statement.setString(4, remoteProperty.getBoundProperty());
			statement.setString(5, remoteProperty.getEditorType());
			statement.setString(6, remoteProperty.getDefaultValue());

			statement.executeUpdate();
		} finally {
			close(statement);
		}

	}

	/**
	 * Overwrites the four non-key columns of the row matching the object's category ID and
	 * category property; if no row matches, nothing changes and no row is added.
	 */
	public void update(RemotePropertyData remoteProperty) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_update);
			statement.setString(1, remoteProperty.getDisplayName());
			statement.setString(2, remoteProperty.getBoundProperty());
			statement.setString(3, remoteProperty.getEditorType());
			statement.setString(4, remoteProperty.getDefaultValue());
			statement.setString(5, remoteProperty.getRemoteCategoryID());
			statement.setString(6, remoteProperty.getRemoteCategoryProperty());

			statement.executeUpdate();
		} finally {
			close(statement);
		}

	}

	/**
	 * Returns every property row of the category, or a zero-length array when none match.
	 */
	public RemotePropertyData[] findByRemoteCategoryID(String remoteCategoryID) throws SQLException {

		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_REMOTECATEGORYID);
			statement.setString(1, remoteCategoryID);
			return retrieve(statement, SQL_FIND_BY_REMOTECATEGORYID);
		} finally {
			close(statement);
		}
	}

	public RemotePropertyData[] findDefaultValuesByCategory(String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FINDValues_BY_REMOTECATEGORYID);
			statement.setString(1, remoteCategoryID);
			return retrieve(statement, SQL_FINDValues_BY_REMOTECATEGORYID);
		} finally {
			close(statement);
		}
	}

	/**
	 * The arguments arrive property first, but the SQL wants the category ID first, so the binding
	 * order is swapped against the parameter list.
	 */
	public String findByProperty(String contentProperty, String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_REMOTEPROPERTY);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			return queryString(statement);
		} finally {
			close(statement);
		}
	}

	/**
	 * Deletes the row for the given property and category; the return value is always null.
	 */
	public String removeByProperty(String contentProperty, String remoteCategoryID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_REMOVE);
			statement.setString(1, remoteCategoryID);
			statement.setString(2, contentProperty);
			statement.executeUpdate();
		} finally {
			close(statement);
		}

		return null;
	}

	/**
	 * Runs the query and copies each row, in result order, into a new RemotePropertyData; the sql
	 * argument is used only in the trace message.
	 */
	private RemotePropertyData[] retrieve(PreparedStatement statement, String sql) throws SQLException {

		// Start stays 0 when trace is off; the elapsed time is only computed under the same check,
		// so a 0 start is never logged.
		long start = 0;
		if (log.isTraceEnabled())
			start = System.currentTimeMillis();

		ResultSet rs = statement.executeQuery();

		if (log.isTraceEnabled())
			log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);

		ArrayList<RemotePropertyData> result = new ArrayList<RemotePropertyData>();

		while (rs.next()) {
			RemotePropertyData group = new RemotePropertyData();
			populate(rs, group);
			result.add(group);
		}

		// The statement is closed here as well as in each caller's finally block.
		rs.close();
		statement.close();

		// With no rows the result is an empty array, never null.
		return result.toArray(new RemotePropertyData[result.size()]);
	}

	/**
	 * Copies the six columns by name into the object; column names must match those used by the
	 * insert and update statements.
	 */
	protected void populate(ResultSet rs, RemotePropertyData remoteProperty) throws SQLException {

		remoteProperty.setRemoteCategoryID(rs.getString("REMOTE_CATEGORY_ID"));
		remoteProperty.setRemoteCategoryProperty(rs.getString("REMOTE_CATEGORY_PROPERTY"));
		remoteProperty.setDisplayName(rs.getString("DISPLAY_NAME"));
		remoteProperty.setBoundProperty(rs.getString("BOUND_PROPERTY"));
		remoteProperty.setEditorType(rs.getString("EDITORTYPE"));
		remoteProperty.setDefaultValue(rs.getString("DEFAULTVALUE"));

	}
}
