/*
 * Opens the binary value at one index of a node property, reading from a table whose name
 * QName.encode builds from the binary type and the property.
 */
package com.braravik.longcon.repository.dao.oracle2;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 大字段值读取DAO的oracle实现: reads the per-property table that OracleBlobValueDao writes.
 */
public class OracleBlobValueLoaderDao extends BlobValueLoaderDao {

	/**
	 * The statement and result set stay open in the fields until close().
	 */
	@Override
	public InputStream load(String contentID, String property, int index)
			throws SQLException, IOException {
		// The table holds one property, so only NODE_ID filters here; the index picks the row
		// through the range query.
		String SQL_SELECT1 = new StringBuilder().append("select VALUE from ")
				.append(QName.encode(PropertyType.BINARY, property))
				.append(" where NODE_ID=? Order By vindex").toString();

		command = this.connection.prepareStatement(toRangeQuery(SQL_SELECT1));
		command.setString(1, contentID);
		// Parameters two and three belong to the text toRangeQuery builds; for index 0 they are
		// bound as 1 and 0.
		command.setInt(2, index + 1);
		command.setInt(3, index);
		rs = command.executeQuery();
		// Only the first row counts; no row yields null.
		if (rs.next()) {
			return rs.getBlob(1).getBinaryStream();
		}
		return null;
	}
}
