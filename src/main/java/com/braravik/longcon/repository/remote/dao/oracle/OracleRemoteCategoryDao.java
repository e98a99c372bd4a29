/*
 * Persists category mappings in the remote_category table through plain JDBC, using the connection
 * inherited from JdbcDao. Each write method binds the fields of a RemoteCategoryData to its SQL
 * placeholders in order and runs one statement. Each query binds its arguments and hands the
 * statement to retrieve, which turns every row into a fresh object via populate. Single-row
 * lookups take the first element of that array, or return null when it is empty. Every method
 * closes its statement in a finally block, so callers only supply and manage the connection.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.repository.remote.dao.RemoteCategoryDao;
import com.braravik.longcon.repository.remote.data.RemoteCategoryData;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRemoteCategoryDao  extends JdbcDao  implements
		RemoteCategoryDao {
	
	private static final Log log = LogFactory.getLog(OracleRemoteCategoryDao.class);
	
	/**
	 * The eleven placeholders are bound by position, not by column name: insert must fill them in
	 * this column order, so PKID is the eighth value and TYPE the tenth.
	 */
	private static final String SQL_INSERT = "Insert Into remote_category(" + 
		"CATEGORYID, remote_id, display_name, description, " + 
		"create_time, AUTO_UPDATE, BINGDING_CATEGORY, " + 
		" PKID, LASTUPDATETIME, TYPE,AUTO_MATCH)" + 
		"  Values(?,?,?,?,?,?,?,?,?,?,?)";
	
	private static final String SQL_REMOVE = "Delete From remote_category t Where t.Remote_Id =?";
	
	private static final String SQL_FIND_BY_ID = "Select * From remote_category t Where t.PKID =?";
	
	/**
	 * PKID is the last placeholder because it sits in the WHERE clause. Every other column is
	 * overwritten, so a caller must pass a fully loaded object rather than only the changed
	 * fields.
	 */
	private static final String SQL_UPDATE = " Update remote_category t" + 
		" Set t.CATEGORYID=?, t.remote_id =? ,t.display_name =?, t.Description =?, " + 
		"t.CREATE_TIME=?,t.auto_update =?, t.bingding_category =?, " +
		"t.LASTUPDATETIME=?, t.TYPE=?, t.AUTO_MATCH=? " +
		"   Where t.PKID =?";
	
	private static final String SQL_FIND_BY_REMOTE = "Select * From remote_category t Where t.remote_id =? " +
			"order by t.create_time desc";
	
	private static final String SQL_FIND_ALL = " Select * From remote_category t order by t.create_time desc";
	
	private static final String SQL_FIND_BY_TYPE = " Select * From remote_category t where type =? " +
			"order by t.create_time desc";
	
	/**
	 * Returns the categories bound to one category whose owning row in remote (matched through
	 * remote_id = remote.pkid) has the given type and user, newest first.
	 */
	private static final String SQL_FIND_BY_USER_Category = " Select * From remote_category c " +
			"where c.bingding_category=? " +
			"and exists (select * from remote t where t.type=? and t.userid=? and t.pkid=c.remote_id) " +
			"order by create_time desc";
	
	/**
	 * There is no ORDER BY, so when several rows match, which one find returns depends on the
	 * database.
	 */
	private static final String SQL_CHECK_EXISTED = " Select * From remote_category c " +
			"where c.remote_id=? and c.bingding_category=? " +
			"and  c.categoryid=? ";
	
	private static final String SQL_FIND_BY_USER = " Select * From remote_category c "
		+ "where exists (select * from remote t where t.type=? and t.userid=? and t.pkid=c.remote_id) "
		+ "order by create_time desc";

	public void insert(RemoteCategoryData data) throws SQLException {
		PreparedStatement statement=null;
		try {
			// A null ID marks a new record: a key is drawn from getNextID and stored back on the
			// object, so the caller can read the assigned key after insert returns.
			if(data.getID()==null){
				data.setID(""+getNextID());
			}
			
			statement = connection
				.prepareStatement(SQL_INSERT);
			statement.setString(1,data.getCategoryID());
			statement.setString(2,data.getRemoteID());
			statement.setString(3,data.getDisplayName());
			statement.setString(4,data.getDescription());
			statement.setTimestamp(5,toTimestame(data.getCreateTime()));
			statement.setBoolean(6,data.isAutoUpdate());
			statement.setString(7,data.getBindingCategory());
			statement.setString(8,data.getID());
			statement.setTimestamp(9,toTimestame(data.getLastUpdateTime()));
			statement.setInt(10,data.getType());
			statement.setBoolean(11,data.isAutoMatch());
			
			statement.executeUpdate();
			
		} finally {
			close(statement);
		}
	}

	public void delete(String ID) throws SQLException {
		CallableStatement proc=null;
		
		try {
			// Deletion by primary key goes through the stored procedure pro_del_RemoteCategory
			// instead of SQL_REMOVE; what it removes is defined in the database.
			proc = connection.prepareCall("{ call pro_del_RemoteCategory(?) }");
			proc.setString(1, ID);
			
			proc.execute();
			
		} finally {
			close(proc);
		}
	}

	/**
	 * Removes every category row tied to one remote by remote_id; zero matching rows is not an
	 * error.
	 */
	public void removeByRepository(String remoteID) throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement( SQL_REMOVE);
			statement.setString(1, remoteID);
			
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public RemoteCategoryData findByID(String ID) throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement( SQL_FIND_BY_ID);
			statement.setString(1,ID);
			
			// For an unknown PKID the array is empty and null is returned; if several rows shared
			// the PKID, only the first would count.
			RemoteCategoryData[] datas = retrieve(statement, SQL_FIND_BY_ID);
			if(datas==null || datas.length<=0){
				return null;
			}
			
			return datas[0];
		} finally {
			close(statement);
		}
	}

	public void update(RemoteCategoryData data) throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement( SQL_UPDATE);
			
			statement.setString(1,data.getCategoryID());
			statement.setString(2,data.getRemoteID());
			statement.setString(3,data.getDisplayName());
			statement.setString(4,data.getDescription());
			statement.setTimestamp(5,toTimestame(data.getCreateTime()));
			statement.setBoolean(6,data.isAutoUpdate());
			statement.setString(7,data.getBindingCategory());
			statement.setTimestamp(8,toTimestame(data.getLastUpdateTime()));
			statement.setInt(9,data.getType());
			statement.setBoolean(10,data.isAutoMatch());
			// ID fills the WHERE clause; if no row has that PKID, executeUpdate changes nothing
			// and no exception is raised here.
			statement.setString(11,data.getID());
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public RemoteCategoryData[] findByRemoteID(String remoteID)
			throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement(SQL_FIND_BY_REMOTE);
			statement.setString(1,remoteID);
			
			return retrieve(statement, SQL_FIND_BY_REMOTE);
		} finally {
			close(statement);
		}
	}

	public RemoteCategoryData[] findAll() throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement(SQL_FIND_ALL);
			
			return retrieve(statement, SQL_FIND_ALL);
		} finally {
			close(statement);
		}
	}

	public RemoteCategoryData[] findByType(int type) throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement(SQL_FIND_BY_TYPE);
			
			statement.setInt(1, type);
			
			return retrieve(statement, SQL_FIND_BY_TYPE);
		} finally {
			close(statement);
		}
	}

	/**
	 * The parameters arrive as type, user, category, but the SQL expects the category first, so
	 * the bindings below are reordered to match the placeholders.
	 */
	public RemoteCategoryData[] findAll(int type, String localUserID,
			String localCategory) throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement(SQL_FIND_BY_USER_Category);
			
			statement.setString(1, localCategory);
			statement.setInt(2, type);
			statement.setString(3, localUserID);
			
			return retrieve(statement, SQL_FIND_BY_USER_Category);
		} finally {
			close(statement);
		}
	}

	/**
	 * repositoryID is matched against remote_id, localID against bingding_category and remoteID
	 * against categoryid, in that order; the method returns the first match, or null when none
	 * exists.
	 */
	public RemoteCategoryData find(String repositoryID, String localID, String remoteID)
			throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement( SQL_CHECK_EXISTED);
			
			statement.setString(1, repositoryID);
			statement.setString(2, localID);
			statement.setString(3, remoteID);
			
			RemoteCategoryData[] datas = retrieve(statement, SQL_CHECK_EXISTED);
			if(datas==null || datas.length<=0){
				return null;
			}
			
			return datas[0];
		} finally {
			close(statement);
		}
	}

	public RemoteCategoryData[] findAll(int type, String localUserID)
			throws SQLException {
		PreparedStatement statement=null;
		try {
			statement = connection
				.prepareStatement( SQL_FIND_BY_USER);
			
			statement.setInt(1, type);
			statement.setString(2, localUserID);
			
			return retrieve(statement, SQL_FIND_BY_USER);
		} finally {
			close(statement);
		}
	}

	/**
	 * Runs the query, maps every row through populate, and closes both the result set and the
	 * statement before returning, so the caller's finally block sees an already closed statement.
	 * With trace logging on, the logged milliseconds cover execution and row mapping together. It
	 * never returns null: no rows give an empty array.
	 */
	private RemoteCategoryData[] retrieve(PreparedStatement statement,String sql)
		throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();

		ArrayList<RemoteCategoryData> result = new ArrayList<RemoteCategoryData>();
		while (rs.next()) {
			RemoteCategoryData group = new RemoteCategoryData();
			populate(rs, group);
			result.add(group);
		}
		rs.close();
		statement.close();

		if (log.isTraceEnabled()) {
			log.trace("["	+ (System.currentTimeMillis() - start) + "]: query "+ sql);
		}

		return result.toArray(new RemoteCategoryData[result.size()]);
		
	}

	protected void populate(ResultSet rs, RemoteCategoryData data)
	        throws SQLException {
		
		// Columns are read by name, so the SELECT * column order does not matter. JDBC matches
		// column labels case-insensitively, which lets "type" find the TYPE column.
		data.setCreateTime(rs.getTimestamp("CREATE_TIME"));
		data.setDescription(rs.getString("DESCRIPTION"));
		data.setDisplayName(rs.getString("DISPLAY_NAME"));
		data.setCategoryID(rs.getString("CATEGORYID"));
		data.setRemoteID(rs.getString("REMOTE_ID"));
		data.setAutoUpdate(rs.getBoolean("AUTO_UPDATE"));
		data.setType(rs.getInt("type"));
		data.setBindingCategory(rs.getString("BINGDING_CATEGORY"));
		
		data.setID(rs.getString("PKID"));
		data.setLastUpdateTime(rs.getTimestamp("LASTUPDATETIME"));
		data.setAutoMatch(rs.getBoolean("AUTO_MATCH"));
	}
}
