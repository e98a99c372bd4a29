/*
 * Stores and reads the string values of a node property in STRING_VALUE, one row per position.
 * Each method prepares its statement on the inherited connection, binds parameters by position and
 * closes the statement in a finally block, so the statement is released even when execution
 * throws.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.StringValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MysqlStringValueDao extends StringValueDao {

    /**
     * Ordering by VINDEX makes the returned array follow the index given at insert, so a caller
     * gets values back in the sequence they were written.
     */
    private static final String SQL_SELECT = "select VALUE from STRING_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

	private static final String SQL_INSERT = "insert into STRING_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX, LENGTH) VALUES (?,?,?,?,?)";

	private static final String SQL_DELETE_BY_ContentAndProperty = "delete from STRING_VALUE where NODE_ID=? and PROPERTY_ID=?";

	private static final String SQL_DELETE_BY_Content = "delete from STRING_VALUE where NODE_ID=?";

	@Override
	public String[] load(String contentID, String property)
			throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_SELECT);
			command.setString(1, contentID);
			command.setString(2, property);

			return queryStringArray(command);

		} finally {
			close(command);
		}

	}

	@Override
	public void insert(String contentID, String property, int index, String value)
			throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_INSERT);
			command.setString(1, contentID);
			command.setString(2, property);
			command.setString(3, value);
			command.setInt(4, index);
			// LENGTH is taken from the value itself, so a null value throws here before the insert
			// runs; for example, "abc" stores 3.
			command.setInt(5, value.length());

			command.executeUpdate();

		} finally {
			close(command);
		}
	}

	@Override
	public void delete(String contentID, String property) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			command.setString(2, property);

			command.executeUpdate();

		} finally {
			close(command);
		}

	}

	/**
	 * Removes the values of every property of the node, unlike the two-argument form, which
	 * targets one property.
	 */
	@Override
	public void delete(String contentID) throws SQLException {
		PreparedStatement command = null;
		try {

			command = connection.prepareStatement(SQL_DELETE_BY_Content);
			command.setString(1, contentID);

			command.executeUpdate();

		} finally {
			close(command);
		}

	}

}
