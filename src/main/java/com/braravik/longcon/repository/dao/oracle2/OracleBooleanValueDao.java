/*
 * Stores a node's boolean property values, one row per value index, in a table whose name
 * QName.encode derives from the property. load reads the values back in VINDEX order. insert adds
 * one value at a given index, and delete removes all of a node's values for the property at once.
 */
package com.braravik.longcon.repository.dao.oracle2;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.dao.BooleanValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 布尔值DAO的oracle实现.
 */
public class OracleBooleanValueDao extends BooleanValueDao {

	/**
	 * The table name is derived from the property. Each value of the content is one row, read in
	 * VINDEX order.
	 */
	@Override
	public boolean[] load(String contentID, String property)
			throws SQLException {
		String SQL_SELECT = new StringBuilder().append("select VALUE from ")
				.append(QName.encode(PropertyType.BOOLEAN, property))
				.append(" where NODE_ID=? order by VINDEX").toString();

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_SELECT);
			command.setString(1, contentID);

			return queryBooleanArray(command);

		} finally {
			close(command);
		}
	}

	@Override
	public void insert(String contentID, String property, int index,
			boolean value) throws SQLException {
		// The parameters are bound as node id, value, index, matching the column list rather than
		// the order of the method's arguments.
		String SQL_INSERT = new StringBuilder().append("insert into ").append(QName.encode(PropertyType.BOOLEAN, property))
				.append(" (NODE_ID, VALUE, VINDEX) VALUES (?,?,?)").toString();

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_INSERT);

			command.setString(1, contentID);
			command.setBoolean(2, value);
			command.setInt(3, index);

			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	@Override
	public void delete(String contentID, String property) throws SQLException {
		// Clears every index of the node for this property in one statement; other properties live
		// in other tables and are untouched.
		String SQL_DELETE_BY_ContentAndProperty = new StringBuilder().append("delete from ").append(QName.encode(PropertyType.BOOLEAN, property))
				.append(" where NODE_ID=? ").toString();
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}
}
