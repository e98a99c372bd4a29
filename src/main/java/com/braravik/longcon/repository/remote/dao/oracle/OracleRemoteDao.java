/*
 * Stores and queries remote definitions (URL, display name, type, user ID and login credentials)
 * in the remote table through JDBC, using the connection inherited from JdbcDao. Writes bind
 * RemoteData fields by position and run one statement. List queries pass their prepared statement
 * to retrieve, which maps each row with populate, while findUserName and findPassword read a
 * single column through queryString. Lookups that expect one row return the first array element,
 * or null. Each method closes its statement in finally.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemoteDao;
import com.braravik.longcon.repository.remote.data.RemoteData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRemoteDao extends JdbcDao implements RemoteDao {
	private static final Log log = LogFactory.getLog(OracleRemoteDao.class);
	
	/**
	 * PKID is the fifth placeholder; insert binds its values in exactly this column order.
	 */
	private static final String SQL_INSERT = " Insert Into remote(url,display_name,create_time," + 
		"type,PKID, USERID, USERNAME, PASSWORD)" + 
		"   Values(?,?,?,?,?,?,?,?) ";

	/**
	 * PKID is bound last as the WHERE key. Every other column, including the credentials, is
	 * overwritten from the passed object.
	 */
	private static final String SQL_UPDATE = "Update remote t Set t.display_name =?," +
		" t.url =? ,t.Type =?, t.CREATE_TIME=?, " + 
		"t.USERID=?, t.USERNAME=?, t.PASSWORD=? where t.PKID=?";

	/**
	 * Matches on URL and type only, so rows with that pair are removed for every user;
	 * SQL_DELETE_BY_USER narrows the match to one userid.
	 */
	private static final String SQL_DELETE = " Delete From remote t Where t.url =? and t.Type =?";

	private static final String SQL_DELETE_BY_ID = " Delete From remote t Where t.PKID =?";

	private static final String SQL_DELETE_BY_USER = " Delete From remote t "
			+ "Where t.url =? and t.Type =? and t.userid=?";

	private static final String SQL_FIND_BY_TYPE = "Select * From remote t Where t.Type =?";

	private static final String SQL_FIND_BY_ID = "Select * From remote t Where t.pkid =?";

	private static final String SQL_FIND_ALL = "Select * From remote";
	
	/**
	 * With no ORDER BY and no user filter, findByURL gets the first of possibly several matching
	 * rows, in database order.
	 */
	private static final String SQL_FIND_BY_URL = " select * from remote t Where t.url=? and t.type=?";
	
	private static final String SQL_FIND_BY_USERANDTYPE = " select * from remote t " +
			"Where t.USERID =? and t.type =?";
	
	private static final String SQL_FIND_BY_USER = " select * from remote t Where t.USERID =?";

	private static final String SQL_FINDUSERNAME_BY_PKID = " select USERNAME from remote t Where t.PKID =?";
	
	private static final String SQL_FINDPASSWORD_BY_PKID = " select PASSWORD from remote t Where t.PKID =?";
	
	public void insert(RemoteData data) throws SQLException {
		PreparedStatement statement = null;
		
		try {
			// When the caller leaves ID null, a key from getNextID is converted to a string and
			// written back onto data before binding.
			if(data.getID()==null){
				data.setID(""+getNextID());
			}
			
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, data.getURL());
			statement.setString(2, data.getDisplayName());
			statement.setTimestamp(3, toTimestame(data.getCreateTime()));
			statement.setInt(4, data.getType());
			statement.setString(5, data.getID());
			statement.setString(6, data.getUserID());
			statement.setString(7, data.getUsername());
			statement.setString(8, data.getPassword());
			
			statement.executeUpdate();
		} finally {
			close(statement);
		}

	}

	public void update(RemoteData data) throws SQLException {
		PreparedStatement statement = null;
		
		try {
			statement = connection.prepareStatement(SQL_UPDATE);
			statement.setString(1, data.getDisplayName());
			statement.setString(2, data.getURL());
			statement.setInt(3, data.getType());
			statement.setTimestamp(4, toTimestame(data.getCreateTime()));
			statement.setString(5, data.getUserID());
			statement.setString(6, data.getUsername());
			statement.setString(7, data.getPassword());
			statement.setString(8, data.getID());

			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public void delete(String URL, int type) throws SQLException {
		PreparedStatement statement = null;
		
		try {
			statement = connection.prepareStatement(SQL_DELETE);
			statement.setString(1, URL);
			statement.setInt(2, type);

			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public void deleteByID(String ID) throws SQLException {
		PreparedStatement statement = null;
		
		try {
			statement = connection.prepareStatement(SQL_DELETE_BY_ID);
			statement.setString(1, ID);

			statement.executeUpdate();
		} finally {
			close(statement);
		}

	}

	/**
	 * Works like delete(URL, type) plus a userid filter, so one user's remote can be removed
	 * without touching other users' rows for the same URL.
	 */
	public void delete(String URL, int type, String userID) throws SQLException {
		PreparedStatement statement = null;
		
		try {
			statement = connection.prepareStatement(SQL_DELETE_BY_USER);
			statement.setString(1, URL);
			statement.setInt(2, type);
			statement.setString(3, userID);

			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public RemoteData[] findByType(int type) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_TYPE);
			statement.setInt(1,type);
			return retrieve(statement, SQL_FIND_BY_TYPE);
		} finally {
			close(statement);
		}
			
	}

	/**
	 * Returns null for an unknown key; otherwise returns the first row found.
	 */
	public RemoteData findByID(String pkid) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_ID);
			statement.setString(1, pkid);
			
			RemoteData[] datas = retrieve(statement, SQL_FIND_BY_ID);
			if(datas==null || datas.length<=0){
				return null;
			}
			
			return datas[0];
		} finally {
			close(statement);
		}
	}

	public RemoteData[] findAll() throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_ALL);
			return retrieve(statement, SQL_FIND_ALL);
		} finally {
			close(statement);
		}
			
	}
	
	/**
	 * Type must match as well as URL, so the same URL stored under two types resolves to different
	 * rows.
	 */
	public RemoteData findByURL(String url, int type) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_URL);
			statement.setString(1, url);
			statement.setInt(2, type);
			
			RemoteData[] datas = retrieve(statement, SQL_FIND_BY_URL);
			if(datas==null || datas.length<=0){
				return null;
			}
			
			return datas[0];
		} finally {
			close(statement);
		}
	}
	
	/**
	 * Unlike the category DAO's variant, the traced time covers only executeQuery and is logged
	 * before rows are mapped. It closes the result set and the statement itself, so the caller's
	 * finally closes a statement that is already closed. An empty result yields an empty array,
	 * never null.
	 */
	private RemoteData[] retrieve(PreparedStatement statement,String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace("[" + (System.currentTimeMillis() - start) + "]: query "+ sql);
		}

		ArrayList<RemoteData> result = new ArrayList<RemoteData>();
		while (rs.next()) {
			RemoteData group = new RemoteData();
			populate(rs, group);
			result.add(group);
		}
		rs.close();
		statement.close();

		return result.toArray(new RemoteData[result.size()]);
	}

	/**
	 * Each column is read by name; PKID becomes the object's ID, and the stored username and
	 * password are copied as read.
	 */
	protected void populate(ResultSet rs, RemoteData data) throws SQLException {
		data.setURL(rs.getString("URL"));
		data.setDisplayName(rs.getString("DISPLAY_NAME"));
		data.setCreateTime(rs.getTimestamp("CREATE_TIME"));
		data.setType(rs.getInt("TYPE"));
		data.setID(rs.getString("PKID"));
		
		data.setUserID(rs.getString("USERID"));
		data.setPassword(rs.getString("PASSWORD"));
		data.setUsername(rs.getString("USERNAME"));
	}

	/**
	 * Binds the user first and the type second to match SQL_FIND_BY_USERANDTYPE; rows come back in
	 * no defined order.
	 */
	public RemoteData[] findByUser(String localUser, int type)
			throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_USERANDTYPE);
			statement.setString(1, localUser);
			statement.setInt(2, type);
			return retrieve(statement, SQL_FIND_BY_USERANDTYPE);
		} finally {
			close(statement);
		}
		
	}

	/**
	 * Returns remotes of every type for the user.
	 */
	public RemoteData[] findByUser(String localUser) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FIND_BY_USER);
			statement.setString(1, localUser);
			return retrieve(statement, SQL_FIND_BY_USER);
		} finally {
			close(statement);
		}
	}

	/**
	 * Reads only the USERNAME column of the row with this PKID; the value is produced by the
	 * inherited queryString helper.
	 */
	public String findUserName(String ID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FINDUSERNAME_BY_PKID);
			statement.setString(1, ID);
			return queryString(statement);
		} finally {
			close(statement);
		}
	}
	
	/**
	 * Follows the same pattern as findUserName but selects the PASSWORD column.
	 */
	public String findPassword(String ID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(SQL_FINDPASSWORD_BY_PKID);
			statement.setString(1, ID);
			return queryString(statement);
		} finally {
			close(statement);
		}
	}
}
