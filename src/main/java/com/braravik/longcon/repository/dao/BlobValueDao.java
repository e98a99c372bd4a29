/*
 * Keeps binary property values in the BLOB_VALUE table, keyed by node, property and value index,
 * with each row also storing its own byte count. Writing reads a whole stream into memory before a
 * single insert. Reading here is limited to counting rows and fetching the byte counts in index
 * order. Removal works for one property of a node or for all of its properties at once. Every
 * method prepares its own statement on the inherited connection and closes it in a finally block.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.util.StreamUtils;

/**
 * Stores the binary values of node properties in BLOB_VALUE, one row per value index, with the
 * byte count of each value in LENGTH. <code>BlobValueLoaderDao</code> reads a value back as a
 * stream.
 */
public class BlobValueDao extends JdbcDao {

    /**
     * Counts rows, so a property with values at indexes 0 and 1 gives 2.
     */
    private static final String SQL_COUNT =
        "select count(*) from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=?";

    /**
     * Ordering by VINDEX makes array position follow the value index; with rows at indexes 0 and 2
     * the result has two entries, and the second belongs to index 2.
     */
    private static final String SQL_SELECT_LENGTH =
        "select LENGTH from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

    private static final String SQL_INSERT =
        "insert into BLOB_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX, LENGTH) VALUES (?,?,?,?,?)";

    private static final String SQL_DELETE_BY_ContentAndProperty =
        "delete from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=?";

    private static final String SQL_DELETE_BY_Content =
        "delete from BLOB_VALUE where NODE_ID=?";

    /**
     * Counts the values of a property of a node.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @return the number of values
     * @throws SQLException if SQL error happen
     */
    public int count(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_COUNT);
            command.setString(1, contentID);
            command.setString(2, property);
            return queryInt(command);
        } finally {
            // The statement is closed whether the query succeeds or throws.
            close(command);
        }
    }

    /**
     * Returns the byte counts of the values of a property of a node, in index order.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @return the byte counts
     * @throws SQLException if SQL error happen
     */
    public long[] getLengthes(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_LENGTH);
            command.setString(1, contentID);
            command.setString(2, property);
            return queryLongArray(command);
        } finally {
            close(command);
        }
    }

    /**
     * Does nothing here: <code>insertValue</code> writes the whole row.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @param index the index of the value in the value array
     * @throws SQLException if SQL error happen
     */
    public void insert(String contentID, String property, int index) throws SQLException {
    }

    /**
     * Inserts one value of a property of a node, read to the end of the stream, with its byte
     * count. The stream is not closed.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @param index the index of the value in the value array
     * @param in the value
     * @throws SQLException if SQL error happen
     * @throws IOException if the stream cannot be read
     */
    public void insertValue(String contentID, String property, int index, InputStream in)
        throws SQLException, IOException {
        // The stream is read to its end before any statement is prepared, so a read failure throws
        // IOException with nothing written; the whole value is held in memory at once.
        byte[] value = StreamUtils.copyToByteArray(in);
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_INSERT);
            command.setString(1, contentID);
            command.setString(2, property);
            command.setBytes(3, value);
            command.setInt(4, index);
            // LENGTH is the array length in bytes, so a stream of 3 bytes stores 3 and an empty
            // stream stores 0; getLengthes returns these numbers.
            command.setLong(5, value.length);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Deletes all values of a property of a node.
     *
     * @param contentID the identifier of the node
     * @param property the identifier of the property
     * @throws SQLException if SQL error happen
     */
    public void delete(String contentID, String property) throws SQLException {
        PreparedStatement command = null;
        try {
            // Removes every index of the property in one statement; values of the node's other
            // properties are kept.
            command = connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
            command.setString(1, contentID);
            command.setString(2, property);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }

    /**
     * Deletes the binary values of every property of a node.
     *
     * @param contentID the identifier of the node
     * @throws SQLException if SQL error happen
     */
    public void delete(String contentID) throws SQLException {
        PreparedStatement command = null;
        try {
            // Matches on the node only, so the binary values of all its properties go; the node's
            // rows in other value tables are left to their own DAOs.
            command = connection.prepareStatement(SQL_DELETE_BY_Content);
            command.setString(1, contentID);
            command.executeUpdate();
        } finally {
            close(command);
        }
    }
}
