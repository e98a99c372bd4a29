/*
 * load binds the content, the property and a range around index to the wrapped query and returns a
 * stream over the blob of the first row, or null when no row matches.
 */
package com.braravik.longcon.repository.dao.sqlserver;

import com.braravik.longcon.repository.dao.BlobValueLoaderDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Streams one blob value of BLOB_VALUE, paged with the SQL Server wrapper. The statement and
 * result set stay open in the fields until close().
 */
public class SqlserverBlobValueLoaderDao extends BlobValueLoaderDao {

    /**
     * The wrapper makes this a derived table, where SQL Server takes an ORDER BY only with a TOP.
     */
    private static final String SQL_SELECT1 = "select top 100 percent VALUE from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=? Order By vindex";

    @Override
    public InputStream load(String contentID, String property, int index) throws SQLException, IOException {
        // The wrapper's text leaves the query's own two placeholders first and adds two more.
        command = connection.prepareStatement(toRangeQueryForSqlserver(SQL_SELECT1));
        command.setString(1, contentID);
        command.setString(2, property);
        // Parameters 3 and 4 are the two the wrapper adds; index 2 gives them 3 and 2.
        command.setInt(3, index + 1);
        command.setInt(4, index);
        rs = command.executeQuery();
        if (rs.next()) {
            // The stream reads from the open result set, so close() should come only after the
            // stream has been read.
            return rs.getBlob(1).getBinaryStream();
        }
        // Even on null, the statement and result set stay in the fields, so close() is still
        // needed.
        return null;
    }
}
