/*
 * Handles user persistence against the USERS table: create, delete through a stored procedure,
 * password and single-column updates, lookups by several key combinations, organisation and group
 * membership queries, paging, counting and a two-level statistics map. Every lookup runs through
 * retrieve, which executes the statement and turns each row into a UserData via populate. The
 * single-result finders return the first row or null. updateAttribute accepts only keys found
 * among the USERS columns, which are read once into a static metadata cache shared by all
 * instances. Paged queries follow the same bound scheme as the transfer DAO.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.dao.UserDao;
import com.braravik.longcon.security.data.UserData;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JdbcUserDao实现用户相关操作
 * 
 */
public class JdbcUserDao extends JdbcDao implements UserDao {
	private static final Log log = LogFactory.getLog(JdbcUserDao.class);

	/**
	 * Column metadata of USERS, fetched once by getBasicMetaData and shared by every instance
	 * because it is static. containAttribute checks keys against it.
	 */
	private static ResultSetMetaData basicMetaData = null;

	private static final String SQL_CREATE = "insert into users(id,username,userpassword,registertime,updatedate, EMAIL,COMMONNAME,  BIRTHDAY, LASTLOGIN,ISOPEN, GENDER, OPENVIEW,OPENWRITE) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SQL_FIND_BY_USERNAME_AND_PASSWORD = "select * from USERS where username=? and userpassword=?";
	//根据ID查找用户
	private static final String SQL_FIND_BY_PRIMARYKEY = "select * from USERS where id =?";

	private static final String SQL_UPDATE_PASSWORD = "update USERS set userpassword=? where id=?";

	private static final String SQL_FIND_BY_USERNAME_AND_EMAIL = "select * from USERS where username=? and email=?";

	private static final String SQL_FIND_BY_PWDQ_AND_PWDA = "select * from USERS where username=? and pwdQuestion=? and pwdAnswer=?";

	private static final String SQL_FIND_BY_USERNAME = "select * from USERS where username=?";

	/**
	 * Takes two placeholders, the organisation ID and then the admin type, and orders the rows by
	 * the sort column.
	 */
	private static final String SQL_FIND_BY_ORG = "select u.* from orgadmin o,users u where o.userid=u.id and o.orgid=? and o.type=? order by sort";

	
	/**
	 * Collects every user under the given parent or any of its descendants by walking membership
	 * downward from the root with start with/connect by. distinct drops a user who is reached
	 * through several groups.
	 */
	private static final String SQL_FIND_EMPLOY_BY_ORG = "select distinct u.* from membership m,users u where m.itemid=u.id " +
	"and m.parentid in (select distinct m.parentid from membership m start with m.parentid=? connect by m.parentid= prior m.itemid)" + 
	"order by u.id";
	
	//查找某组织（或小组）中的人员
	private static final String QUERY_findGroupMember = "select distinct u.* from membership m,users u where m.itemid=u.id and m.parentid=? ";

	/**
	 * Matches the name against USERS column names without regard to case, so 'Email' and 'EMAIL'
	 * both pass. JDBC column indexes run from 1 to getColumnCount inclusive, which is why the loop
	 * starts at 1.
	 */
	private boolean containAttribute(String name) throws SQLException {
		ResultSetMetaData metaData = getBasicMetaData();
		for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
			String colName = metaData.getColumnName(i);
			if (colName.equalsIgnoreCase(name))
				return true;
		}

		return false;
	}

	/**
	 * The query's always-false condition returns no rows but still yields the full column
	 * metadata. The metadata is computed only on the first call. A failure is rethrown as
	 * JdbcException and leaves the cache null, so the next call tries again.
	 */
	private ResultSetMetaData getBasicMetaData() {
		PreparedStatement command = null;
		if (basicMetaData == null) {
			try {
				command = connection
						.prepareStatement("select * from USERS where 1=2");
				RowSet rowset = createCacheRowSet(command);
				basicMetaData = rowset.getMetaData();				
			} catch (SQLException ex) {
				throw new JdbcException(ex);
			} finally {
				close(command);
			}
		}
		return basicMetaData;
	}

	/**
	 * Assigns an ID from getNextID when it is missing and writes it back into account. The
	 * thirteen bound values follow the column order of SQL_CREATE, and all dates pass through
	 * toTimestame.
	 */
	public void create(UserData account) throws SQLException {
		PreparedStatement command = null;
		try {
			if (account.getId() == null)
				account.setId(String.valueOf(getNextID()));
			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1, account.getId());
			command.setString(2, account.getUsername());
			command.setString(3, account.getPassword());
			command.setTimestamp(4, toTimestame(account.getCreateDate()));
			command.setTimestamp(5, toTimestame(account.getUpdateDate()));
			command.setString(6, account.getEmail());
			command.setString(7, account.getCommonname());
			command.setTimestamp(8, toTimestame(account.getBirthday()));
			command.setTimestamp(9, toTimestame(account.getLastLoginDate()));
			command.setInt(10, account.getIsopen());
			command.setInt(11, account.getGender());
			command.setInt(12, account.getOpenview());
			command.setInt(13, account.getOpenwrite());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Hands deletion to the stored procedure pro_delete_User, so which related rows are removed is
	 * decided in the database, not here.
	 */
	public void delete(String id) throws SQLException {
		CallableStatement proc = null;
		try {
			proc = connection
					.prepareCall("{ call pro_delete_User(?) }");
			proc.setString(1, id);
			proc.execute();
		} finally {
			close(proc);
		}
	}
	//通过用户名和密码查找用户
	public UserData findByUsernameAndPassword(String username, String password) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_USERNAME_AND_PASSWORD);
			command.setString(1, username);
			command.setString(2, password);
			UserData[] result = retrieve(command,SQL_FIND_BY_USERNAME_AND_PASSWORD);
			// Returns the first matching row, or null when nothing matches. If several rows match,
			// the others are dropped; the other single-user finders follow the same rule.
			if(result.length<=0)return null;
			return result[0];
		}

		finally {
			close(command);
		}
	}
	//通过主键值查找用户
	public UserData findByPrimaryKey(String id) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PRIMARYKEY);
			command.setString(1, id);
			UserData[] result = retrieve(command,SQL_FIND_BY_PRIMARYKEY);
			if(result.length<=0)return null;
			return result[0];
		}

		finally {
			close(command);
		}
	}
	/**
	 * Updates one named column of one user. Keys that are not USERS columns are ignored without
	 * error, and the key is checked against the metadata before it is placed into the SQL text.
	 */
	public void updateAttribute(String userId, String key, Object value)
			throws SQLException {
		PreparedStatement command = null;
		try {
			if (!containAttribute(key))
				return; // not support key
			String query = "update users set " + key + "=?  where id = ?";
			command = connection.prepareStatement(query);
			// Date values are stored as timestamps. Any other value is cast to String, so a value
			// of another type throws ClassCastException before the update runs.
			if (value instanceof java.util.Date) {
				command.setTimestamp(1, toTimestame((Date) value));
			} else {
				command.setString(1, (String) value);
			}
			command.setString(2, userId);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}
	
	public void updatePassword(String id, String password) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_UPDATE_PASSWORD);
			command.setString(1, password);
			command.setString(2, id);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}
	
	public UserData findByUsernameAndEmail(String username, String email) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_USERNAME_AND_EMAIL);
			command.setString(1,username);
			command.setString(2,email);
			UserData[] result = retrieve(command,SQL_FIND_BY_USERNAME_AND_EMAIL);
			if(result.length<=0)return null;
			return result[0];
		}

		finally {
			close(command);
		}
	}

	/**
	 * Username, question and answer must all match exactly for a row to be returned.
	 */
	public UserData findByPwdQuestionAndPwdAnswer(String username,String pwdQuestion, String pwdAnswer)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PWDQ_AND_PWDA);
			command.setString(1,username);
			command.setString(2,pwdQuestion);
			command.setString(3,pwdAnswer);
			UserData[] result = retrieve(command,SQL_FIND_BY_PWDQ_AND_PWDA);
			if(result.length<=0)return null;
			return result[0];
		}

		finally {
			close(command);
		}
	}
	
	public UserData findByUsername(String username) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_USERNAME);
			command.setString(1, username);
			UserData[] result = retrieve(command,SQL_FIND_BY_USERNAME);
			if(result.length<=0)return null;
			return result[0];
		}

		finally {
			close(command);
		}
	}
	
	public UserData[] findAdminByOrg(String orgId,String type)
	throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_ORG);
			command.setString(1, orgId);
			command.setString(2, type);
			return retrieve(command,SQL_FIND_BY_ORG);
		}

		finally {
			close(command);
		}
	}
	
	/**
	 * The given ID is the root where the hierarchical walk in SQL_FIND_EMPLOY_BY_ORG starts.
	 * Results are ordered by user id.
	 */
	public UserData[] findOrganizationMember(String rootGroupId)
	throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_EMPLOY_BY_ORG);
			command.setString(1, rootGroupId);
			return retrieve(command,SQL_FIND_EMPLOY_BY_ORG);
		}

		finally {
			close(command);
		}
	}
	
	
	/**
	 * Uses the same paging scheme as the transfer search: the two INTEGER bounds fromIndex+number
	 * and then fromIndex follow the caller's parameters. For example, fromIndex 40 and number 20
	 * append 60 and 40.
	 */
	public UserData[] search(String query,SQLParameter[] parameters,int fromIndex,int number) throws SQLException{
		String sql = toRangeQuery(query);
		List<SQLParameter> all = new ArrayList<SQLParameter>();
		if(parameters!=null)
			Collections.addAll(all,parameters);
		all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex+number)));			
		all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex)));			
		PreparedStatement command = null;
		try{
			command = createStatement(sql,all.toArray(new SQLParameter[all.size()]));
			return retrieve(command,sql);
		}finally{
			close(command);
		}
	}

	/**
	 * The query must return a single numeric value, read through queryLong. The caller's
	 * parameters are bound unchanged, with no paging bounds added.
	 */
	public long countResultNum(String query,SQLParameter[] parameters)throws SQLException{
		long result = 0;
		PreparedStatement command = null;
		try{
			command = createStatement(query,parameters);
			result = queryLong(command);
		}finally{
			close(command);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.braravik.longcon.security.dao.UserDao#findGroupMember(java.lang.String)
	 */
	public UserData[] findGroupMember(String groupID)
					throws SQLException {			
			// Returns only direct members of the group, unlike findOrganizationMember, which
			// descends through nested groups.
			PreparedStatement command = null;
			try {
				command = connection.prepareStatement(QUERY_findGroupMember);
				command.setString(1, groupID);
				return retrieve(command,QUERY_findGroupMember);
			}
	
			finally {
				close(command);
			}
		}
	//返回用户统计Map
	public Map statUser2Map(String sql, SQLParameter[] parameters,String columnX,String columnY,String columnValue) throws SQLException{
		// Builds a two-level table whose outer key is the columnY value and whose inner key is the
		// columnX value, mapped to columnValue as an Integer. Rows (x=Jan, y=A, v=3) and (x=Feb,
		// y=A, v=5) give {A={Jan=3, Feb=5}}. When an x,y pair repeats, the last row's value is
		// kept. Hashtable rejects null keys, so a null in columnX or columnY raises a
		// NullPointerException.
		PreparedStatement command = null;
		try {
			command = createStatement(sql,parameters);
			RowSet rowset = createCacheRowSet(command);
			Map map = new Hashtable();
			while(rowset.next()){
				String x = rowset.getString(columnX);
				String y = rowset.getString(columnY);
				Map line = (Hashtable)map.get(y);
				if (line==null){
					line = new Hashtable();
				}
				line.put(x,new Integer(rowset.getInt(columnValue)));
				// Putting the inner map back matters only when it was just created; for an
				// existing map it replaces the entry with the same object.
				map.put(y,line);
			}
			return map;
		} finally {
			close(command);
		}
}
	
	/**
	 * Runs the query, timing it only under trace logging, and maps each row to a new UserData.
	 * With no rows it returns an empty array, which is what lets the finders test the length. It
	 * closes both the result set and the statement.
	 */
	private UserData[] retrieve(PreparedStatement statement, String sql) throws SQLException{
		long start = 0;
		if (log.isTraceEnabled()){
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()){
			log.trace("[" + (System.currentTimeMillis()-start) + "]: query "+ sql);
		}
		ArrayList result = new ArrayList();
		while (rs.next()){
			UserData user = new UserData();			
			populate(rs,user);
			result.add(user);
		}
		rs.close();
		statement.close();
		return (UserData[])result.toArray(new UserData[result.size()]);  
	}

	/**
	 * Reads the stored password column into the UserData too, so every user returned by a finder
	 * carries it. The pwdQuestion and pwdAnswer columns are not copied.
	 */
	protected void populate(ResultSet rowset,UserData user)
	throws SQLException {
		user.setCommonname(rowset.getString("commonname"));
		user.setId(rowset.getString("id"));
		user.setEmail(rowset.getString("email"));
		user.setBirthday(rowset.getTimestamp("birthday"));
		user.setCreateDate(rowset.getTimestamp("registertime"));
		user.setLastLoginDate(rowset.getTimestamp("lastlogin"));
		user.setUsername(rowset.getString("username"));
		user.setIsopen(rowset.getInt("isopen"));
		user.setGender(rowset.getInt("gender"));
		user.setUpdateDate(rowset.getTimestamp("updatedate"));
		user.setPassword(rowset.getString("userpassword"));
		user.setOpenview(rowset.getInt("openview"));		
		user.setOpenwrite(rowset.getInt("openwrite"));		
	}

	

	/**
	 * Unlike the transfer version, lets a SQLException propagate unchanged. With null or empty
	 * parameters, the statement is returned with nothing bound.
	 */
	private PreparedStatement createStatement(String sql,SQLParameter[] parameters) throws SQLException{
		PreparedStatement command = null;
		command = connection.prepareStatement(sql);
		if (parameters==null || parameters.length<=0){
			return command;
		}
		for (int i=0;i<parameters.length;i++){
			command.setObject(i+1,parameters[i].getValue());
		}
		return command;
	}	

	private static final String SQL_COUNT = "select count(*) from users u";
	
	/**
	 * Counts every row of USERS with no filter, for use alongside findByRange.
	 */
	public int count() throws SQLException{
		PreparedStatement command = null;
		try{
			command = connection.prepareStatement(SQL_COUNT);
			return queryInt(command);
		}finally{
			close(command);
		}
	}
	private static final String SQL_find = "select u.* from users u ";
	
	/**
	 * Binds position+pageSize and then position into the range query built from SQL_find. For
	 * example, position 0 with pageSize 25 binds 25 and then 0.
	 */
	public UserData[] findByRange(int position, int pageSize)
						throws SQLException {
					PreparedStatement command = null;
					try {
						command = connection.prepareStatement(toRangeQuery(SQL_find));
						command.setInt(1, position+pageSize);
						command.setInt(2, position);
						return retrieve(command,toRangeQuery(SQL_find));
					}
			
					finally {
						close(command);
					}			
				}
	
	

}
