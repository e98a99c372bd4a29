/*
 * Stores and reads remote synchronisation log rows in the REMOTE_LOG table over the inherited JDBC
 * connection. Each public method prepares one of the fixed SQL strings, binds values by position,
 * and then either runs an update or hands the statement to retrieve. retrieve turns every row into
 * a RemoteLogData through populate. search and countResultNum instead take SQL and parameters from
 * the caller and bind them through createStatement, and search also appends a row range. Every
 * method closes its statement in a finally block, so a failed bind or execute does not leave the
 * statement open.
 */
package com.braravik.longcon.repository.remote.dao.oracle;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.remote.dao.RemoteLogDao;
import com.braravik.longcon.repository.remote.data.RemoteLogData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleRemoteLogDao extends JdbcDao implements RemoteLogDao{
	private static final Log log = LogFactory.getLog(OracleRemoteLogDao.class);
	 // 远程同步内容日志数据
    /**储存日志数据*/
    private static final String SQL_INSERT = "Insert Into REMOTE_LOG(CONTENTID, REMOTECATEGORYID, LOGDATE, OPERATORID, STATUS, TYPE, PKID, LOCALDEFINITIONID) Values(?,?,?,?,?,?,?,?)";
    /**根据ID查询远程同步日志*/
    private static final String SQL_FIND_BY_ID = "Select * From REMOTE_LOG Where PKID =?";
    /**删除远程同步的日志*/
    private static final String SQL_DELETE = "Delete From REMOTE_LOG Where PKID =?";
    
    /** 更新远程同步的日志*/
    private static final String SQL_UPDATE = "Update REMOTE_LOG Set CONTENTID=?, REMOTECATEGORYID=?, LOGDATE=?, OPERATORID=?, STATUS=?, TYPE=?, LOCALDEFINITIONID=? Where PKID =?";
    /**根据日志类型查询日志*/
    private static final String SQL_FIND_BY_TYPE = "Select * From REMOTE_LOG where  TYPE=?";
    /**查询所有的远程同步日志*/
    private static final String SQL_FIND_ALL = "Select * From REMOTE_LOG";
    /**根据用户查询日志*/
    private static final String SQL_FIND_BY_USERID = "Select * From REMOTE_LOG Where OPERATORID=?";
    /**根据用户和日志类型查询日志*/
    private static final String SQL_FIND_BY_USERANDTYPE = "Select * from REMOTE_LOG Where OPERATORID=? And TYPE=?";
	/**插入远程日志
	 * @throws SQLException */
	public void insert(RemoteLogData data) throws SQLException{
		PreparedStatement statement = null;
		try {
			// A missing ID is filled from getNextID before binding and written back into data, so
			// after insert returns the caller can read the key that was stored in PKID.
			if (data.getID() == null) {
				data.setID(getNextID() + "");
			}
			statement = this.connection.prepareStatement(SQL_INSERT);
			statement.setString(1, data.getContentID());
			statement.setString(2, data.getCategoryID());
			statement.setTimestamp(3, toTimestame(data.getLogDate()));
			statement.setString(4, data.getUserID());
			statement.setInt(5,data.getStatus());
			statement.setInt(6, data.getType());
			// PKID is the seventh column in SQL_INSERT, so the key is bound here after TYPE rather
			// than first.
			statement.setString(7,data.getID());
			statement.setString(8, data.getLocalDefinitionID());
			statement.executeUpdate();
		} finally {
			this.close(statement);
		}		
	}
	/** 通过ID主键查找数据对象
	 * @throws SQLException */
	public RemoteLogData findByID(String ID) throws SQLException{
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_ID);
			statement.setString(1, ID);
			// Returns the first matching row, or null when none match; retrieve returns an empty
			// array rather than null for no rows, so the length test is the one that decides.
			RemoteLogData[] datas = this.retrieve(statement, SQL_FIND_BY_ID);
			if (datas == null || datas.length <= 0)
				return null;
			return datas[0];			
		} finally {
			this.close(statement);
		}
	}
	/**删除日志
	 * @throws SQLException */
	public void deleteByID(String ID) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_DELETE);
			statement.setString(1, ID);
			statement.executeUpdate();
		} finally {
			this.close(statement);
		}	
		
	}
	/** 更新日志属性
	 * @throws SQLException */
	public void update(RemoteLogData data) throws SQLException{
		PreparedStatement statement = null;
		try { statement = this.connection.prepareStatement(SQL_UPDATE);
		// Every column is overwritten, so string fields left null on data become NULL in the
		// stored row.
		statement.setString(1, data.getContentID());
		statement.setString(2, data.getCategoryID());
		statement.setTimestamp(3, toTimestame(data.getLogDate()));
		statement.setString(4, data.getUserID());
		statement.setInt(5,data.getStatus());
		statement.setInt(6, data.getType());
		statement.setString(7, data.getLocalDefinitionID());
		// The key is bound last, at position 8, because PKID sits in the WHERE clause after the
		// seven SET columns, unlike insert where it is bound seventh.
		statement.setString(8,data.getID());
		statement.executeUpdate();			
		} finally {
			this.close(statement);
		}
		
	}
	
	 /** 按照日志类型查找日志
	 * @throws SQLException */
	public RemoteLogData[] findByType(int type) throws SQLException {
			PreparedStatement statement = null;
			try {
				statement = this.connection.prepareStatement(SQL_FIND_BY_TYPE);
				statement.setInt(1, type);
				// Returns every row with this TYPE, or an empty array when none match.
				return this.retrieve(statement, SQL_FIND_BY_TYPE);
			} finally {
				this.close(statement);
		}		
	}
	/** 查找所有日志记录
	 * @throws SQLException */
	public RemoteLogData[] findAll() throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_ALL);
			return this.retrieve(statement, SQL_FIND_ALL);
		} finally {
			this.close(statement);
	}
		
	}
	/** 查找所有的创建用户或者修改用户的日志
	 * @throws SQLException */
	public RemoteLogData[] findByUser(String localUser) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_USERID);
			// Filters on OPERATORID only, so rows stored with this user ID are returned whatever
			// their type.
			statement.setString(1, localUser);
			return this.retrieve(statement, SQL_FIND_BY_USERID);
		} finally {
			this.close(statement);
		}
		
	}
	/** 查询创建用户或者修改用户的日志类型
	 * @throws SQLException */
	public RemoteLogData[] findByUserAndType(String localUser, int type) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_USERANDTYPE);
			statement.setString(1, localUser);
			statement.setInt(2, type);
			return this.retrieve(statement, SQL_FIND_BY_USERANDTYPE);
		} finally {
			this.close(statement);
		}
	}
	
	
	
	
	
	/** 用指定的查询条件语句进行查询 
	 * @throws SQLException */
	public RemoteLogData[] search(String query, SQLParameter[] parameters,
			int fromIndex, int number) throws SQLException{
    // start stays 0 unless tracing is on, and the elapsed time is only computed and logged under
    // the same check in the finally block.
    long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		// The caller's query is wrapped by toRangeQuery, and the two range values appended below
		// must line up with the placeholders it adds after the caller's own.
		String sql = this.toRangeQuery(query);
		PreparedStatement statement = null;
		RemoteLogData[] datas = null;
		try {
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}
			// The upper bound is the start index plus the page size: for fromIndex 20 and number
			// 10 the parameter list ends with 30 and then 20, bound after any caller parameters.
			int topNumber = fromIndex + number;
			all.add(new SQLParameter(Types.INTEGER,new Integer(topNumber)));
			all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex)));
			statement = this.createStatement(sql, all.toArray(new SQLParameter[all
					.size()]));
			datas = this.retrieve(statement, sql);
		} finally {
			this.close(statement);
			// The trace line is written even when the query throws, because it sits in finally.
			if (log.isTraceEnabled()) {
				long finish = System.currentTimeMillis();
				log.trace("[" + (finish - start) + "] " + sql);
			}
		}
		return datas;
		
	}
	private PreparedStatement createStatement(String sql, SQLParameter[] parameters)throws SQLException{
		PreparedStatement command = null;
		command = this.connection.prepareStatement(sql);
		// Parameters are bound with setObject in array order at 1-based positions; a null or empty
		// array binds nothing, which suits SQL without placeholders.
		if (parameters != null && parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				Object value = parameters[i].getValue();
				// Timestamp is subclass of Date, so it is matched here also.
				if (value instanceof Date) {
					// java.util.Date values go through toSQLDate before setObject rather than
					// being passed as they are.
					value = this.toSQLDate((Date) value);
				}
				command.setObject(i + 1, value);
			}
			return command;
		}
		return command;
	}

	/** 计算出查询的结果集 
	 * @throws SQLException */
	public long countResultNum(String query, SQLParameter[] parameters) throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		long result = 0;
		PreparedStatement command = null;
		try {
			// The caller's query runs as given, without the range parameters that search appends,
			// and queryLong reads its result as a long.
			command = this.createStatement(query, parameters);
			result = this.queryLong(command);
		} finally {
			this.close(command);
			if (log.isTraceEnabled()) {
				long finish = System.currentTimeMillis();
				log.trace("[" + (finish - start) + "] " + query);
			}
		}
		return result; 
	}

	private RemoteLogData[] retrieve(PreparedStatement statement, String sql) throws SQLException {
        long start = 0l;
        if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        // retrieve executes the query and closes both the ResultSet and the statement itself; the
        // callers' finally blocks then call close on the same statement.
        ResultSet rs = statement.executeQuery();
        if (log.isTraceEnabled()) {
            log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql);
        }

        // Each row becomes a fresh RemoteLogData filled by populate; with no rows the returned
        // array is empty, never null.
        ArrayList<RemoteLogData> result = new ArrayList<RemoteLogData>();
        while (rs.next()) {
        	RemoteLogData group = new RemoteLogData();
            this.populate(rs, group);
            result.add(group);
        }

        rs.close();
        statement.close();

        return result.toArray(new RemoteLogData[result.size()]);

	} 

	


	 /** 将数据库行数据和远程日志数据进行关联 */
    protected void populate(ResultSet rs, RemoteLogData data) throws SQLException {
        // Column names must match those written by the insert and update SQL; STATUS and TYPE are
        // read with getInt, so a NULL in either column arrives as 0.
        data.setContentID(rs.getString("CONTENTID"));
        data.setCategoryID(rs.getString("REMOTECATEGORYID"));
        data.setLogDate(rs.getTimestamp("LOGDATE"));
        data.setUserID(rs.getString("OPERATORID"));
        data.setStatus(rs.getInt("STATUS"));
        data.setType(rs.getInt("TYPE"));
        data.setID(rs.getString("PKID"));
        data.setLocalDefinitionID(rs.getString("LOCALDEFINITIONID"));
    }

}
