/*
 * Stores and reads REMOTE_LOG rows as RemoteLogData objects over the inherited JDBC connection, in
 * the same way as MysqlRemoteDao. Each method prepares one statement, binds values in its SQL
 * constant's placeholder order, and closes the statement in finally. Row queries go through
 * retrieve and populate, which give an empty array when nothing matches. search and countResultNum
 * take SQL built by the caller plus SQLParameter values, which createStatement binds by position.
 * search adds fromIndex and number as two trailing integers for a range query, while
 * countResultNum runs its query as given and returns a single long.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.remote.dao.RemoteLogDao;
import com.braravik.longcon.repository.remote.data.RemoteLogData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlRemoteLogDao extends JdbcDao implements RemoteLogDao {

	/**
	 * insert, update and populate take a parameter named log that hides this field, so inside them
	 * log is the data object and not the logger.
	 */
	private static final Log log = LogFactory.getLog(MysqlRemoteLogDao.class);

	/**
	 * OPERATORID stores getUserID and REMOTECATEGORYID stores getCategoryID; PKID is the seventh
	 * value and LOCALDEFINITIONID the eighth.
	 */
	private static final String SQL_INSERT = "Insert Into REMOTE_LOG" + 
	"(CONTENTID, REMOTECATEGORYID, LOGDATE, OPERATORID, STATUS, TYPE, PKID, LOCALDEFINITIONID)" +
	" Values(?,?,?,?,?,?,?,?)";

	private static final String SQL_FIND_BY_ID = "Select * From REMOTE_LOG Where PKID =?";
	private static final String SQL_DELETE = "Delete From REMOTE_LOG Where PKID =?";
	/**
	 * PKID comes last as the WHERE key, so update binds the seven SET values first and the ID at
	 * index 8.
	 */
	private static final String SQL_UPDATE = "Update REMOTE_LOG Set" + 
	" CONTENTID=?, REMOTECATEGORYID=?, LOGDATE=?, OPERATORID=?, STATUS=?," +
	" TYPE=?, LOCALDEFINITIONID=? Where PKID =?";
	private static final String SQL_FIND_BY_TYPE = "Select * From REMOTE_LOG where " +
	    " TYPE=?";
	private static final String SQL_FIND_ALL = "Select * From REMOTE_LOG";
	
	private static final String SQL_FIND_BY_USERID = "Select * From REMOTE_LOG Where OPERATORID=?";
	private static final String SQL_FIND_BY_USERANDTYPE = "Select * from REMOTE_LOG Where" +
		" OPERATORID=? And TYPE=?";

	public void insert(final RemoteLogData log) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			
			// A null ID gets the next generated number as a string, written back into the object
			// so the caller learns the stored key.
			if (log.getID() == null)
			{
				log.setID(getNextID() + "");
			}
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, log.getContentID());
			statement.setString(2, log.getCategoryID());
			statement.setTimestamp(3, toTimestame(log.getLogDate()));
			statement.setString(4, log.getUserID());
			statement.setInt(5, log.getStatus());
			statement.setInt(6, log.getType());
			statement.setString(7, log.getID());
			statement.setString(8, log.getLocalDefinitionID());
			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}
	
	public RemoteLogData findByID(final String ID) throws SQLException{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_BY_ID);
			statement.setString(1, ID);
			RemoteLogData[] logs = retrieve(statement, SQL_FIND_BY_ID);
			// No row with this PKID gives an empty array and so null here.
			if (logs == null || logs.length <= 0)
			{
				return null;
			}else
			{
				return logs[0];
			}
		}finally{
			close(statement);
		}
	}
	
	public void deleteByID(final String ID) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_DELETE);
			statement.setString(1, ID);
			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}
	
	/**
	 * Overwrites all columns of the row whose PKID equals log.getID(); the update count is
	 * ignored, so a missing row is not reported.
	 */
	public void update(final RemoteLogData log) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			
			statement = connection.prepareStatement(SQL_UPDATE);
			statement.setString(1, log.getContentID());
			statement.setString(2, log.getCategoryID());
			statement.setTimestamp(3, toTimestame(log.getLogDate()));
			statement.setString(4, log.getUserID());
			statement.setInt(5, log.getStatus());
			statement.setInt(6, log.getType());
			statement.setString(7, log.getLocalDefinitionID());
			statement.setString(8, log.getID());
			statement.executeUpdate();
		}finally{
			close(statement);
		}
	}

	public RemoteLogData[] findByType(final int type) throws SQLException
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

	public RemoteLogData[] findAll() throws SQLException
	{
		PreparedStatement statement = null;
		try{
			statement = connection.prepareStatement(SQL_FIND_ALL);
			return retrieve(statement, SQL_FIND_ALL);
		}finally{
			close(statement);
		}
	}
	
	public RemoteLogData[] findByUser(final String localUser) throws SQLException
	{
		PreparedStatement statement = null;
		try{
			  statement = connection.prepareStatement(SQL_FIND_BY_USERID);
			  statement.setString(1, localUser);
			  return retrieve(statement, SQL_FIND_BY_USERID);
			}finally{
				close(statement);
			}
	}
	
	
	/**
	 * Matches on OPERATORID and TYPE together; findByUser applies only the OPERATORID filter.
	 */
	public RemoteLogData[] findByUserAndType(final String localUser, final int type) throws SQLException
	{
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
 
  /**
   * The caller's parameters are bound first and fromIndex then number last, so all of the caller's
   * placeholders must come before the two added by the range rewrite. For example, two caller
   * parameters with fromIndex 20 and number 10 give four bound values, with 20 at index 3 and 10
   * at index 4.
   */
  public RemoteLogData[] search(final String query, 
      final SQLParameter[] parameters, final int fromIndex, final int number) throws SQLException
  {
	  long start = 0;
      // Timing starts before the rewrite and is logged in finally, so it covers the whole call and
      // is logged even when the query throws.
      if (log.isTraceEnabled())
      {
        start = System.currentTimeMillis();
      }
      final String sql = toRangeQueryForMysql(query);
      PreparedStatement statement = null;
      try
      {
    	  List all = new ArrayList();
        // Null parameters mean an unfiltered query, and only the two range values are bound.
        if (parameters != null)
        {
          Collections.addAll(all, parameters);
        }
        // These are tagged INTEGER, but createStatement binds with setObject and reads only
        // getValue, so the declared type has no effect.
        all.add(new SQLParameter(java.sql.Types.INTEGER, new Integer(fromIndex)));
        all.add(new SQLParameter(java.sql.Types.INTEGER, new Integer(number)));
        statement = createStatement(sql, (SQLParameter[]) all.toArray(new SQLParameter[all.size()]));
        return retrieve(statement, sql);
      }
      finally
      {
        close(statement);
        if (log.isTraceEnabled())
        {
        	log.trace("[" + (System.currentTimeMillis() - start) + "] " + sql);
        }
      }

  }
  
  /**
   * Binds each value at position i + 1 with setObject. Any java.util.Date, including a
   * java.sql.Timestamp since it extends Date, is first passed through toSQLDate.
   */
  private PreparedStatement createStatement(String sql, SQLParameter[] parameters) throws SQLException
  {
      PreparedStatement command = null;
      command = connection.prepareStatement(sql);
      // With no parameters the statement is returned unbound, for SQL without placeholders.
      if (parameters == null || parameters.length <= 0)
      {
        return command;
      }
      for (int i = 0; i < parameters.length; i++)
      {
        Object value = parameters[i].getValue();
        if (value instanceof Date)
        {
          value = toSQLDate((Date) value);
        }
        command.setObject(i + 1, value);
      }
      return command;
  }
  
  /**
   * Runs query unchanged with the given parameters and returns the single long read by queryLong.
   * Unlike search, no range values are appended.
   */
  public long countResultNum(final String query, 
	      final SQLParameter[] parameters) throws SQLException
  {
	  long start = 0;
      if (log.isTraceEnabled())
      {
        start = System.currentTimeMillis();
      }
      PreparedStatement command = null;
      try
      {
        command = createStatement(query, parameters);
        return queryLong(command);
      }
      finally
      {
        close(command);
        if (log.isTraceEnabled())
        {
        	log.trace("[" + (System.currentTimeMillis() - start) + "] " + query);
        }
      }
  }
	
	/**
	 * Executes the statement, maps each row with populate, then closes the ResultSet and the
	 * statement; sql only feeds the trace message.
	 */
	private RemoteLogData[] retrieve(PreparedStatement statement, String sql) throws SQLException
	{
		long start = 0;
		if (log.isTraceEnabled())
		{
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled())
		{
			log.trace("[" + (System.currentTimeMillis()-start) + "]: query " + sql);
		}
		List<RemoteLogData> result = new ArrayList<RemoteLogData>();
		while(rs.next()){
			RemoteLogData group = new RemoteLogData();
			populate(rs, group);
			result.add(group);
		}
		rs.close();
		statement.close();

		return result.toArray(new RemoteLogData[result.size()]);
	}

	/**
	 * The column-to-field mapping mirrors insert: OPERATORID goes to userID and REMOTECATEGORYID
	 * to categoryID. getInt gives 0 for a NULL STATUS or TYPE.
	 */
	protected void populate(ResultSet rs, RemoteLogData log) throws SQLException {
		log.setContentID(rs.getString("CONTENTID"));
		log.setCategoryID(rs.getString("REMOTECATEGORYID"));
		log.setLogDate(rs.getTimestamp("LOGDATE"));
		log.setUserID(rs.getString("OPERATORID"));
		log.setStatus(rs.getInt("STATUS"));
		log.setType(rs.getInt("TYPE"));
		log.setID(rs.getString("PKID"));
		log.setLocalDefinitionID(rs.getString("LOCALDEFINITIONID"));
	}
}
