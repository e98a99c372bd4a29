/*
 * Keeps a node's binary property values in a table whose name QName.encode derives from the
 * property, with one row per value index holding NODE_ID, VINDEX, VALUE and LENGTH. Writing a
 * value takes two calls in order. First, insert creates the row with an empty blob. Then
 * insertValue locks that row, streams the data into the blob and records the byte count through
 * updateLength. Each method logs its SQL and elapsed time at trace level.
 */
package com.braravik.longcon.repository.dao.oracle2;

import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.dao.BlobValueDao;
import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 大字段值DAO的oracle实现.
 */
public class OracleBlobValueDao extends BlobValueDao {
	/**
	 * The logger is named after BlobValueDao, so this class's trace output appears under that
	 * category.
	 */
	private static final Log log = LogFactory.getLog(BlobValueDao.class);

	@Override
	public int count(String contentID, String property) throws SQLException {
		// Counts the node's rows in the property's table, one row per stored value.
		StringBuffer sql = new StringBuffer("select count(*) from ");
		sql.append(QName.encode(PropertyType.BINARY, property));
		sql.append(" where NODE_ID=?");

		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(sql.toString());
			command.setString(1, contentID);

			return queryInt(command);

		} finally {
			close(command);
			// Logging sits in finally, so the timing is written even when the query fails.
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(sql).toString());
		}
	}

	@Override
	public long[] getLengthes(String contentID, String property)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select LENGTH from ");
		sql.append(QName.encode(PropertyType.BINARY, property));
		// Lengths come back in ascending VINDEX order, one per row of the node.
		sql.append(" where NODE_ID=? Order By vindex");

		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}

		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(sql.toString());
			command.setString(1, contentID);

			return queryLongArray(command);

		} finally {
			close(command);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(sql.toString()).toString());
		}
	}

	@Override
	public void insert(String contentID, String property, int index)
			throws SQLException {
		// EMPTY_BLOB() stores an empty blob that insertValue later fills; LENGTH is not set here.
		String SQL_INSERT = new StringBuilder().append("insert into ")
				.append(QName.encode(PropertyType.BINARY, property))
				.append(" (NODE_ID, VALUE, VINDEX) VALUES (?,EMPTY_BLOB(),?)")
				.toString();

		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_INSERT);

			command.setString(1, contentID);
			command.setInt(2, index);

			command.executeUpdate();
		} finally {
			close(command);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(SQL_INSERT).toString());
		}
	}

	@Override
	public void insertValue(String contentID, String property, int index,
			InputStream in) throws SQLException,
			IOException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}

		// for update locks the matched row, so the blob can be written through the locator read
		// below within the current transaction.
		String SQL_SELECT_UPDATE = new StringBuilder().append("select VALUE from ")
				.append(QName.encode(PropertyType.BINARY, property))
				.append(" where NODE_ID=? and VINDEX=? for update").toString();

		PreparedStatement command = null;
		ResultSet rs = null;
		try {
			command = this.connection.prepareStatement(SQL_SELECT_UPDATE);
			command.setString(1, contentID);
			command.setInt(2, index);

			rs = command.executeQuery();
			// If no row exists for the node and index, nothing is written, so insert must have run
			// first.
			if (rs.next()) {
				Blob blob = rs.getBlob("VALUE");
				long pos = 0;
				int read = 0;
				byte[] buffer = new byte[BlobValueLoaderDao.BUFFER_SIZE];
				// JDBC blob positions start at 1, so writing begins at the first byte.
				OutputStream os = blob.setBinaryStream(1L);
				try {
					while ((read = in.read(buffer)) >= 0) {
						os.write(buffer, 0, read);
						// pos sums the bytes copied: reads of 10, 10 and 3 bytes give 23, which is
						// stored as LENGTH.
						pos += read;
					}

					// The length is recorded only after the whole stream has been copied; a read
					// or write failure skips it.
					updateLength(contentID, property, index, pos);
				} finally {
					// Input and blob streams are closed also when copying fails.
					in.close();
					os.close();
				}
			}
		} finally {
			close(command, rs);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(SQL_SELECT_UPDATE).toString());
		}
	}

	/**
	 * Stores the byte count for one value row, matched by node and index.
	 */
	private void updateLength(String contentID, String property, int index,
			long length) throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		String SQL_UPDATE = new StringBuilder().append("Update ")
				.append(QName.encode(PropertyType.BINARY, property))
				.append(" t Set t.length =? Where t.node_id =?  and vindex=?")
				.toString();
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_UPDATE);
			command.setLong(1, length);
			command.setString(2, contentID);
			command.setInt(3, index);

			command.executeQuery();
		} finally {
			close(command);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(SQL_UPDATE).toString());
		}
	}

	/**
	 * Removes every value row of the node for this property, whatever its index.
	 */
	@Override
	public void delete(String contentID, String property) throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		String SQL_DELETE_BY_ContentAndProperty = new StringBuilder().append("delete from ")
				.append(QName.encode(PropertyType.BINARY, property))
				.append(" where NODE_ID=?").toString();
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			command.executeUpdate();
		} finally {
			close(command);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append("[")
						.append(System.currentTimeMillis() - start)
						.append("]: ").append(SQL_DELETE_BY_ContentAndProperty)
						.toString());
		}
	}
}
