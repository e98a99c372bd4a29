/*
 * Stores binary property values in the BLOB_VALUE table, where each row is keyed by NODE_ID and
 * PROPERTY_ID and ordered by VINDEX. Every method prepares its statement on the inherited
 * connection, binds the ids in the order the SQL placeholders expect, runs it, and closes the
 * statement in a finally block. When trace logging is on, each call also logs its SQL with the
 * elapsed milliseconds in front, for example "[12]: delete from BLOB_VALUE where NODE_ID=?".
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.BlobValueDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StreamUtils;

public class MysqlBlobValueDao extends BlobValueDao {
    
    public static final int BUFFER_SIZE = 1048576;

    private static final Log log = LogFactory.getLog(BlobValueDao.class);
    
    /**
     * Counts how many stored values one property of one node has; count(*) gives 0 when no row
     * matches.
     */
    private static final String SQL_COUNT = "select count(*) from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=?";
    private static final String SQL_SELECT_LENGTH = "select LENGTH from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=? Order By vindex";
    /**
     * The placeholder order is node id, property id, bytes, index, byte length, and the setter
     * indexes in insertValue must follow it.
     */
    private static final String SQL_INSERT = "insert into BLOB_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX,LENGTH) VALUES (?,?,?,?,?)";
    private static final String SQL_DELETE_BY_ContentAndProperty = "delete from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=?";
    private static final String SQL_DELETE_BY_Content = "delete from BLOB_VALUE where NODE_ID=?";
    
    public MysqlBlobValueDao() {
        super();
    }
    
    /**
     * The result comes from the inherited queryInt on the bound statement. start stays 0 unless
     * trace logging is on, so the clock is only read when the time will be logged.
     */
    @Override
    public int count(String contentID, String property) throws SQLException {
        long start = 0;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_COUNT); 
            command.setString(1, contentID);
            command.setString(2, property);
            return queryInt(command);
        } finally {
            // Closing in finally releases the statement even when the query throws, and the trace
            // entry is written on both paths.
            close(command);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("[").append(System.currentTimeMillis() - start).append("]: ").append(SQL_COUNT).toString());
            }  
        }
    }
    
    /**
     * Returns one LENGTH per stored row for the pair, in VINDEX order, which is the same order the
     * select in MysqlBlobValueLoaderDao uses.
     */
    @Override
    public long[] getLengthes(String contentID, String property) throws SQLException {
        long start = 0;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_SELECT_LENGTH); 
            command.setString(1, contentID);
            command.setString(2, property);
            return queryLongArray(command);
        } finally {
            close(command);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("[").append(System.currentTimeMillis() - start).append("]: ").append(SQL_SELECT_LENGTH).toString());
            }  
        }
    }
    
    @Override
    public void insert(String contentID, String property, int index) throws SQLException {
        
    }
    
    /**
     * Writes one value as a single row at position index. The whole stream is held in memory as
     * one byte array, so memory use grows with the size of the value.
     */
    @Override
    public void insertValue(String contentID, String property, int index, InputStream in) throws SQLException, IOException {
        long start = 0;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        } 
        // The stream is read to its end first, so LENGTH gets its byte count.
        byte[] value = StreamUtils.copyToByteArray(in);
        PreparedStatement command = null;
        ResultSet rs = null;
        try {
            command = connection.prepareStatement(SQL_INSERT); 
            command.setString(1, contentID);
            command.setString(2, property);
            command.setBytes(3, value);
            command.setInt(4, index);
            // LENGTH is the byte count of what was read. A 3-byte stream stores 3, and an empty
            // stream stores an empty value with length 0.
            command.setInt(5, value.length);
            command.executeUpdate();
        } finally {
            close(command, rs);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("[").append(System.currentTimeMillis() - start).append("]: ").append(SQL_INSERT).toString());
            }  
        }
    }
    
    /**
     * Removes every row of one property of a node, whatever its index.
     */
    @Override
    public void delete(String contentID, String property) throws SQLException {
        long start = 0;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty); 
            command.setString(1, contentID);
            command.setString(2, property);
            command.executeUpdate();
        } finally {
            close(command);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("[").append(System.currentTimeMillis() - start).append("]: ").append(SQL_DELETE_BY_ContentAndProperty).toString());
            }  
        }
    }
    
    /**
     * Removes the rows of all properties of a node in one statement.
     */
    @Override
    public void delete(String contentID) throws SQLException {
        long start = 0;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_Content); 
            command.setString(1, contentID);
            command.executeUpdate();
        } finally {
            close(command);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuilder("[").append(System.currentTimeMillis() - start).append("]: ").append(SQL_DELETE_BY_Content).toString());
            }  
        }
    }

}
