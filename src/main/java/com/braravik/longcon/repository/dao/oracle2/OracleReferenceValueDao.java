/*
 * Stores reference values, node identifiers held as strings, of one property of a content in a
 * table per property, one row per value ordered by VINDEX, and can search those tables backwards.
 * load, insert and delete each name the table with QName.encode and the REFERENCE type, prepare a
 * statement, bind the content identifier and close the statement in finally. findReferences first
 * lists the reference properties from property_definition, then queries each of their tables for
 * rows whose VALUE is the given node. It returns node and property pairs, and keeps at most one
 * statement open at a time.
 */
package com.braravik.longcon.repository.dao.oracle2;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.dao.ReferenceValueDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 引用值DAO的oracle实现.
 */
public class OracleReferenceValueDao extends ReferenceValueDao {

	/**
	 * Lists every property identifier declared with the reference type; distinct leaves one entry
	 * when several definitions declare the same identifier.
	 */
	private static final String SQL_SELECT_PROPERTIES =
			"select distinct PKID from property_definition where TYPE=?";

	/**
	 * The table name is derived from the property. Each value of the content is one row.
	 */
	@Override
	public String[] load(String contentID, String property)
			throws SQLException {
		// The table name must be spliced into the text since it can't be bound; QName.encode
		// restricts it to letters, digits and underscores.
		String SQL_SELECT = new StringBuilder().append("select VALUE from ")
				.append(QName.encode(PropertyType.REFERENCE, property))
				.append(" where NODE_ID=? order by VINDEX").toString();

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_SELECT);
			command.setString(1, contentID);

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
		// Adds one row only; rows already stored for the content remain, so replacing the
		// property's values takes a delete first.
		String SQL_INSERT = new StringBuilder().append("insert into ").append(QName.encode(PropertyType.REFERENCE, property))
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
		String SQL_DELETE_BY_ContentAndProperty = new StringBuilder().append("delete from ").append(QName.encode(PropertyType.REFERENCE, property))
				.append(" where NODE_ID=? ").toString();
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			// Clears every position of the property for the content; nothing happens if there are
			// no rows.
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Looks for the node in the table of each reference property.
	 */
	@Override
	public String[][] findReferences(String pkid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_SELECT_PROPERTIES);
			command.setInt(1, PropertyType.REFERENCE);
			// Each identifier read here names one table to search, by the same encoding insert
			// used.
			String[] properties = queryStringArray(command);
			List<String[]> result = new ArrayList<String[]>();
			for (String property : properties) {
				// The previous statement, first the property query and then each table query, is
				// closed before the next one is prepared; the finally block closes only the last
				// one.
				close(command);
				command = this.connection.prepareStatement(new StringBuilder()
						.append("select distinct NODE_ID from ").append(QName.encode(PropertyType.REFERENCE, property))
						.append(" where VALUE=?").toString());
				command.setString(1, pkid);
				// Each hit becomes {nodeID, propertyID}: with properties owner and links, and node
				// n1 pointing to the node through owner only, the result is {{"n1", "owner"}}.
				// With no reference properties the loop is skipped and the array is empty.
				for (String node : queryStringArray(command))
					result.add(new String[] { node, property });
			}
			return result.toArray(new String[result.size()][]);
		} finally {
			close(command);
		}
	}
}
