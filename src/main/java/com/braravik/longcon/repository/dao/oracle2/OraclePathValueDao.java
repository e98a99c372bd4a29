/*
 * Persists the path values of one property of a content, held as strings, in a table reserved for
 * that property: one row per value, keyed by NODE_ID and ordered by VINDEX. Each method maps the
 * property to its table with QName.encode and the PATH type, prepares the statement on the
 * inherited connection, binds the content identifier and executes, closing the statement in
 * finally. load, insert and delete agree only through that table name, so a full rewrite is a
 * delete and then inserts at positions 0, 1 and so on.
 */
package com.braravik.longcon.repository.dao.oracle2;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.dao.PathValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 路径值DAO的oracle实现.
 */
public class OraclePathValueDao extends PathValueDao {

	/**
	 * The table name is derived from the property. Each value of the content is one row.
	 */
	@Override
	public String[] load(String contentID, String property)
			throws SQLException {
		// Built per call since the table depends on the property; QName.encode limits the name to
		// letters, digits and underscores.
		String SQL_SELECT = new StringBuilder().append("select VALUE from ")
				.append(QName.encode(PropertyType.PATH, property))
				.append(" where NODE_ID=? order by VINDEX").toString();

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_SELECT);
			command.setString(1, contentID);

			// The ORDER BY VINDEX makes the returned strings follow the indexes chosen at insert
			// time.
			return queryStringArray(command);
		} finally {
			close(command);
		}
	}

	/**
	 * The value index is stored in VINDEX alongside the content ID.
	 */
	@Override
	public void insert(String contentID, String property, int index,
			String value) throws SQLException {
		// Inserts a single row; existing rows of the content stay, so rewriting all values needs a
		// delete before the inserts.
		String SQL_INSERT = new StringBuilder().append("insert into ").append(QName.encode(PropertyType.PATH, property))
				.append(" (NODE_ID, VALUE, VINDEX) VALUES (?,?,?)").toString();

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_INSERT);

			command.setString(1, contentID);
			command.setString(2, value);
			command.setInt(3, index);

			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes all values of this property for the content.
	 */
	@Override
	public void delete(String contentID, String property) throws SQLException {
		String SQL_DELETE_BY_ContentAndProperty = new StringBuilder().append("delete from ").append(QName.encode(PropertyType.PATH, property))
				.append(" where NODE_ID=? ").toString();
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			// Removes every row of the content from this property's table, whatever its VINDEX;
			// with no rows it changes nothing.
			command.executeUpdate();
		} finally {
			close(command);
		}
	}
}
