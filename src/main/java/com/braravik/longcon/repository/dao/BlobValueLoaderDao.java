/*
 * Streams one binary value of a node property from BLOB_VALUE, picking one position of the
 * VINDEX-ordered rows through a query built by toRangeQuery. The statement and result set stay in
 * fields instead of being closed in load, so the caller reads the returned stream and then calls
 * close.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobValueLoaderDao extends JdbcDao {
	public static final int BUFFER_SIZE=1024*1024;

	protected PreparedStatement command;
	protected ResultSet rs;

	private static final String SQL_SELECT1="select VALUE from BLOB_VALUE where NODE_ID=? and PROPERTY_ID=? Order By vindex";

	public InputStream load(String contentID,String property, int index) throws SQLException,IOException{

		// The range query adds slots 3 and 4; for index 2 they receive 3 and 2. No matching row
		// yields null.
		command = this.connection.prepareStatement(toRangeQuery(SQL_SELECT1));
		command.setString(1,contentID);
		command.setString(2,property);
		command.setInt(3, index + 1);
		command.setInt(4, index);
		rs=command.executeQuery();
		if(rs.next()){
			Blob blob = rs.getBlob(1);
			return blob.getBinaryStream();
		}
		return null;
	}

	public void close()throws SQLException{
		if(command!=null) command.close();
		if(rs!=null) rs.close();
		
	}

}
