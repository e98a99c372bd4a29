/*
 * Opens a stream over one stored BLOB_VALUE row, chosen by node, property and position. The
 * statement and result set are kept in fields until close() is called.
 */
package com.braravik.longcon.repository.dao.mysql;

import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MysqlBlobValueLoaderDao extends BlobValueLoaderDao {
    
    public static final int BUFFER_SIZE = 1048576; 
    
    protected PreparedStatement command;
    protected ResultSet rs;
    
    private static final String SQL_SELECT1 = "select VALUE from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=? Order By vindex";
    
    
    /**
     * Binds index and 1 as the third and fourth parameters, which the query from
     * toRangeQueryForMysql must declare. Returns null when no row matches; otherwise returns the
     * blob's binary stream, which the caller reads before calling close().
     */
    @Override
    public InputStream load(String contentID, String property, int index) throws SQLException, IOException {
        command = connection.prepareStatement(toRangeQueryForMysql(SQL_SELECT1));
        command.setString(1, contentID);
        command.setString(2, property);
        command.setInt(3, index);
        command.setInt(4, 1);
        rs = command.executeQuery();
        if (rs.next()) {
            Blob blob = rs.getBlob(1); 
            return blob.getBinaryStream();
        }
        return null;
    }

    @Override
    public void close() throws SQLException {
        if (command != null) command.close();
        if (rs != null) rs.close();
    }
    
}
