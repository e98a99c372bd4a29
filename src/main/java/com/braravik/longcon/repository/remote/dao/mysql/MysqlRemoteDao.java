/*
 * Stores and reads rows of the remote table as RemoteData objects over the JDBC connection
 * inherited from JdbcDao. Each public method prepares one statement, binds values in the
 * placeholder order of its SQL constant, runs it, and closes the statement in a finally block. Row
 * queries go through retrieve, which executes the statement, maps each row with populate, and
 * returns an array that is empty rather than null when nothing matches. The single-row finders
 * then take the first element of that array. insert assigns an ID from getNextID when the caller
 * left it null.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.data.RemoteData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlRemoteDao extends JdbcDao implements RemoteDao{

	/**
	 * Used only by retrieve, for trace-level timing of queries.
	 */
	private static final Log log = LogFactory.getLog(MysqlRemoteDao.class);

	/**
	 * Placeholders run url, display_name, create_time, type, PKID, USERID, USERNAME, PASSWORD, and
	 * insert binds in exactly this order, so adding a column means changing both.
	 */
	private static final String SQL_INSERT = " Insert Into remote(url,display_name,create_time,type,PKID, USERID, USERNAME, PASSWORD)   Values(?,?,?,?,?,?,?,?) ";
	/**
	 * PKID is the last placeholder because it sits in the WHERE clause, so update binds the ID at
	 * index 8 after the seven SET values.
	 */
	private static final String SQL_UPDATE = "Update remote t Set t.display_name =?, t.url =? ,t.Type =?, t.CREATE_TIME=?, t.USERID=?, t.USERNAME=?, t.PASSWORD=? where t.PKID=?" ;
	/**
	 * Removes every row with this URL and type, whoever owns it; SQL_DELETE_BY_USER narrows the
	 * same match to one USERID.
	 */
	private static final String SQL_DELETE = " Delete From remote t Where t.url =? and t.Type =?";
	private static final String SQL_DELETE_BY_ID = " Delete From remote t Where t.PKID =?" ;
	private static final String SQL_DELETE_BY_USER = " Delete From remote t Where t.url =? and t.Type =? and t.userid=?";
	private static final String SQL_FIND_BY_TYPE = "Select * From remote t Where t.Type =?";
	private static final String SQL_FIND_BY_ID = "Select * From remote t Where t.pkid =?";
	private static final String SQL_FIND_ALL = "Select * From remote";
	private static final String SQL_FIND_BY_URL = " select * from remote t Where t.url=? and t.type=?";
	private static final String SQL_FIND_BY_USERANDTYPE = " select * from remote t Where t.USERID =? and t.type =?" ;
	private static final String SQL_FIND_BY_USER = " select * from remote t Where t.USERID =?" ;
	private static final String SQL_FINDUSERNAME_BY_PKID = " select USERNAME from remote t Where t.PKID =?" ;
	private static final String SQL_FINDPASSWORD_BY_PKID = " select PASSWORD from remote t Where t.PKID =?" ;


	/**
	 * The type is bound with setInt, so it is always written as a number and never as SQL NULL.
	 */
	public void insert(final RemoteData remote) throws SQLException {
		PreparedStatement statement = null;
		try{
			// A null ID is replaced by the next generated number as a string, and the object is
			// changed in place so the caller can read the key that was written; a non-null ID is
			// inserted as given.
			if (remote.getID() == null)
			{
				remote.setID(getNextID() + "");
			}
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, remote.getURL());
			statement.setString(2, remote.getDisplayName());
			statement.setTimestamp(3, toTimestame(remote.getCreateTime()));
			statement.setInt(4, remote.getType());
			statement.setString(5, remote.getID());
			statement.setString(6, remote.getUserID());
			statement.setString(7, remote.getUsername());
			statement.setString(8, remote.getPassword());

			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}

	/**
	 * Rewrites every column except PKID on the row whose PKID equals remote.getID(). The update
	 * count is ignored, so an unknown ID changes nothing and raises no error.
	 */
	public void update(final RemoteData remote) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_UPDATE);
			statement.setString(1, remote.getDisplayName());
			statement.setString(2, remote.getURL());
			statement.setInt(3, remote.getType());
			statement.setTimestamp(4, toTimestame(remote.getCreateTime()));
			statement.setString(5, remote.getUserID());
			statement.setString(6, remote.getUsername());
			statement.setString(7, remote.getPassword());
			statement.setString(8, remote.getID());
			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}


	public void delete(final String URL, final int type) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_DELETE);
			statement.setString(1, URL);
			statement.setInt(2, type);

			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}
	public void deleteByID(final String ID) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_DELETE_BY_ID);
			statement.setString(1, ID);

			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}


	/**
	 * Same match as delete(URL, type), but only rows whose userid equals userID are removed.
	 */
	public void delete(final String URL, final int type, final String userID) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_DELETE_BY_USER);
			statement.setString(1, URL);
			statement.setInt(2, type);
			statement.setString(3, userID);

			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}


	public RemoteData[] findByType(final int type) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_BY_TYPE);
			statement.setInt(1, type);
			return retrieve(statement, SQL_FIND_BY_TYPE);
		}finally{
			close(statement);
		}
	}


	public RemoteData findByID(final String pkid) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_BY_ID);
			statement.setString(1, pkid);
			RemoteData[] datas = retrieve(statement, SQL_FIND_BY_ID);
			// retrieve gives an empty array when no row has this PKID, which becomes null here;
			// with several matches only the first in result-set order is returned.
			if (datas == null || datas.length <= 0)
			{
				return null;
			}else
			{
				return datas[0];
			}
		}finally{
			close(statement);
		}
	}


	public RemoteData[] findAll() throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_ALL);
			return retrieve(statement, SQL_FIND_ALL);
		}finally{
			close(statement);
		}
	}


	/**
	 * Rows of different users can share a URL and type, so this returns whichever matching row
	 * comes first, or null when none does.
	 */
	public RemoteData findByURL(final String url, final int type) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_BY_URL);
			statement.setString(1, url);
			statement.setInt(2, type);
			RemoteData[] datas = retrieve(statement, SQL_FIND_BY_URL);
			if (datas == null || datas.length <= 0)
			{
				return null;
			}else
			{
				return datas[0];
			}
		}finally{
			close(statement);
		}
	}
	/**
	 * Executes the statement, maps every row through populate, then closes the ResultSet and the
	 * statement; sql is used only in the trace message.
	 */
	private RemoteData[] retrieve(PreparedStatement statement, String sql) throws SQLException
	{
		long start = 0;
		// The clock is read only when trace is on, so the logged figure, such as [12]: query ...,
		// covers executeQuery alone and not the row mapping.
		if (log.isTraceEnabled())
		{
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled())
		{
			log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
		}
		List<RemoteData> result = new ArrayList<RemoteData>();
		while(rs.next()){
			RemoteData group = new RemoteData();
			populate(rs, group);
			result.add(group);
		}
		rs.close();
		statement.close();

		// The array is sized to the list, so no match gives a zero-length array.
		return result.toArray(new RemoteData[result.size()]);
	}

	/**
	 * Columns are read by name, so their order in SELECT * does not matter; getInt turns a NULL
	 * TYPE into 0.
	 */
	protected void populate(ResultSet rs, RemoteData remote) throws SQLException{
		remote.setURL(rs.getString("URL"));
		remote.setDisplayName(rs.getString("DISPLAY_NAME"));
		remote.setCreateTime(rs.getTimestamp("CREATE_TIME"));
		remote.setType(rs.getInt("TYPE"));
		remote.setID(rs.getString("PKID"));
		remote.setUserID(rs.getString("USERID"));
		remote.setPassword(rs.getString("PASSWORD"));
		remote.setUsername(rs.getString("USERNAME"));
	}


	/**
	 * Matches on USERID and type together; the overload below drops the type filter.
	 */
	public RemoteData[] findByUser(final String localUser, final int type)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			  statement = connection.prepareStatement(SQL_FIND_BY_USERANDTYPE);
			  statement.setString(1, localUser);
			  statement.setInt(2, type);
			  return retrieve(statement, SQL_FIND_BY_USERANDTYPE);
			}finally{
				close(statement);
			}
	}
	

	public RemoteData[] findByUser(final String localUser)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			  statement = connection.prepareStatement(SQL_FIND_BY_USER);
			  statement.setString(1, localUser);
			  return retrieve(statement, SQL_FIND_BY_USER);
			}finally{
				close(statement);
			}
	}
	
	/**
	 * Reads only the USERNAME column of the row with this PKID through the inherited queryString,
	 * without loading a whole RemoteData.
	 */
	public String findUserName(final String ID)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			  statement = connection.prepareStatement(SQL_FINDUSERNAME_BY_PKID);
			  statement.setString(1, ID);
			  return queryString(statement);
			}finally{
				close(statement);
			}
	}
	
	/**
	 * Same lookup as findUserName, but for the PASSWORD column.
	 */
	public String findPassword(final String ID)
			throws SQLException {
		PreparedStatement statement = null;
		try{
			  statement = connection.prepareStatement(SQL_FINDPASSWORD_BY_PKID);
			  statement.setString(1, ID);
			  return queryString(statement);
			}finally{
				close(statement);
			}
	}

}
