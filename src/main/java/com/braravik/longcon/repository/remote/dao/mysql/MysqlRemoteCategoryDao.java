/*
 * Implements the remote category storage with JDBC against a remote_category table, using the
 * connection inherited from JdbcDao. Each method prepares one statement and binds its parameters
 * by position. It then either runs an update or passes the statement to retrieve, which maps every
 * result row through populate into a RemoteCategoryData array. Single-row finders take the first
 * element or null. Deletion by ID goes through a stored procedure, and every statement is closed
 * in a finally block.
 */
package com.braravik.longcon.repository.remote.dao.mysql;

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

public class MysqlRemoteCategoryDao extends JdbcDao implements RemoteCategoryDao{
    /**
     * Used only in retrieve, and only to time queries while trace logging is enabled.
     */
    private static final Log log = LogFactory.getLog(MysqlRemoteCategoryDao.class);
    
    /**
     * Parameters follow this column list, so PKID is parameter 8; the setter indexes in insert
     * must stay in step with it.
     */
    private static final String SQL_INSERT = "Insert Into remote_category(CATEGORYID, remote_id, display_name, description, create_time, AUTO_UPDATE, "
            + "BINGDING_CATEGORY,  PKID, LASTUPDATETIME, TYPE,AUTO_MATCH)  Values(?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Matches on repository rather than on row ID, so one execution can remove many rows.
     */
    private static final String SQL_REMOVE = "Delete From remote_category t Where t.Remote_Id =?";
    private static final String SQL_FIND_BY_ID = "Select * From remote_category t Where t.PKID =?";
    /**
     * PKID is parameter 11 here but parameter 8 in SQL_INSERT; the setters in update follow this
     * order.
     */
    private static final String SQL_UPDATE = " Update remote_category t Set t.CATEGORYID=?, t.remote_id =? ,t.display_name =?, t.Description =?, "
            + "t.CREATE_TIME=?,t.auto_update =?, t.bingding_category =?, t.LASTUPDATETIME=?, t.TYPE=?, t.AUTO_MATCH=?   "
            + " Where t.PKID =?";
    private static final String SQL_FIND_BY_REMOTE = "Select * From remote_category t Where t.remote_id =? order by t.create_time desc";
    private static final String SQL_FIND_ALL = " Select * From remote_category t order by t.create_time desc";
    private static final String SQL_FIND_BY_TYPE =" Select * From remote_category t where type =? order by t.create_time desc";
    /**
     * Keeps categories bound to one local category whose owning row in the remote table, joined by
     * c.remote_id = t.pkid, has the given type and user. Parameters come in the order category,
     * type, user.
     */
    private static final String SQL_FIND_BY_USER_Category = " Select * From remote_category c where c.bingding_category=? and exists (select * from remote t where" +
    		" t.type=? and t.userid=? and t.pkid=c.remote_id) order by create_time desc";
    /**
     * A row matches only when repository, bound local category and remote category ID all agree.
     */
    private static final String SQL_CHECK_EXISTED = " Select * From remote_category c where c.remote_id=? and c.bingding_category=? and  c.categoryid=? ";
    /**
     * Uses the same join as SQL_FIND_BY_USER_Category without the local category filter, so the
     * parameters are type and then user.
     */
    private static final String SQL_FIND_BY_USER =" Select * From remote_category c where exists (select * from remote t where" +
    " t.type=? and t.userid=? and t.pkid=c.remote_id) order by create_time desc";
 
    public void insert(RemoteCategoryData data) throws SQLException {
        PreparedStatement statement = null;

        try {
            // An ID supplied by the caller is kept. Otherwise the next generated number becomes
            // the key as a string, so a next ID of 42 is stored as "42". The key is written back
            // into data, so the caller can read it after the call.
            if(data.getID() == null){
                data.setID(JdbcDao.getNextID() + "");
            }
            
            statement = connection.prepareStatement(SQL_INSERT);
            statement.setString(1, data.getCategoryID());
            statement.setString(2, data.getRemoteID());
            statement.setString(3, data.getDisplayName());
            statement.setString(4, data.getDescription());
            statement.setTimestamp(5, JdbcDao.toTimestame(data.getCreateTime()));
            
            statement.setBoolean(6, data.isAutoUpdate());
            statement.setString(7, data.getBindingCategory());
            statement.setString(8, data.getID());
            statement.setTimestamp(9, JdbcDao.toTimestame(data.getLastUpdateTime()));
            statement.setInt(10, data.getType());
            statement.setBoolean(11, data.isAutoMatch());

            statement.executeUpdate();
        } finally {
            close(statement);
        }
    }


    /**
     * Takes the row's PKID. No SQL is built here: pro_del_RemoteCategory in the database receives
     * the ID as its only argument.
     */
    public void delete(String ID) throws SQLException {
        // Deletion is delegated to a stored procedure
        CallableStatement proc=null;
        try {
            proc = connection.prepareCall("{ call pro_del_RemoteCategory(?) }");
            proc.setString(1, ID);
            proc.execute();
        } finally {
            close(proc);
        }
    }
    
    /**
     * Deletes every category whose remote_id equals the given repository ID; when no rows match,
     * executeUpdate returns 0 and nothing is thrown.
     */
    public void removeByRepository(String remoteID) throws SQLException {
        PreparedStatement statement = null;

        try {       
            statement = connection.prepareStatement(SQL_REMOVE);
            statement.setString(1, remoteID);

            statement.executeUpdate();
        } finally {
            close(statement);
        }    
    }
    
    /**
     * retrieve returns an empty array when nothing matches, and that empty array is what makes
     * this method return null.
     */
    public RemoteCategoryData findByID(String ID) throws SQLException {
        PreparedStatement statement = null;

        try{
            statement = connection.prepareStatement(SQL_FIND_BY_ID);
            statement.setString(1, ID);
            
            RemoteCategoryData[] datas = retrieve(statement, SQL_FIND_BY_ID);
            return datas == null || datas.length <= 0 ? null : datas[0];
        }finally{
            close(statement);
        }    
    }
    
    /**
     * Overwrites every column of the row identified by data's ID, so fields left unfilled on data
     * replace the stored values.
     */
    public void update(RemoteCategoryData data) throws SQLException {
        PreparedStatement statement = null;
        
        try{
            statement = connection.prepareStatement(SQL_UPDATE);
             statement.setString(1, data.getCategoryID());
            statement.setString(2, data.getRemoteID());
            statement.setString(3, data.getDisplayName());
            statement.setString(4, data.getDescription());
            statement.setTimestamp(5, JdbcDao.toTimestame(data.getCreateTime()));
            statement.setBoolean(6, data.isAutoUpdate());
            statement.setString(7, data.getBindingCategory());
            statement.setTimestamp(8, JdbcDao.toTimestame(data.getLastUpdateTime()));
            statement.setInt(9, data.getType());
            statement.setBoolean(10, data.isAutoMatch());
            // The ID is bound last to match the WHERE clause of SQL_UPDATE.
            statement.setString(11, data.getID());

            statement.executeUpdate();
        }finally{
            close(statement);
        }    
    }

    
    public RemoteCategoryData[] findByRemoteID(String remoteID) throws SQLException {
        PreparedStatement statement = null;

        try{
            statement = connection.prepareStatement(SQL_FIND_BY_REMOTE);
            statement.setString(1, remoteID);
            
            return retrieve(statement, SQL_FIND_BY_REMOTE);
        }finally{
            close(statement);
        }    
    }
    public RemoteCategoryData[] findAll() throws SQLException {
        PreparedStatement statement = null;

        try{
            statement = connection.prepareStatement(SQL_FIND_ALL);          
            return retrieve(statement, SQL_FIND_ALL);
        }finally{
            close(statement);
        }    
    }
    /**
     * Filters on the category row's own type column, not on the type of the owning remote row that
     * the findAll overloads use.
     */
    public RemoteCategoryData[] findByType(int type) throws SQLException{
        PreparedStatement statement = null;

        try{
            statement = connection.prepareStatement(SQL_FIND_BY_TYPE);
            statement.setInt(1, type);
            
            return retrieve(statement, SQL_FIND_BY_TYPE);
        }finally{
            close(statement);
        }    
    }
 
   
    

    /**
     * Binds in the SQL's order rather than argument order: findAll(1, "u7", "c3") binds "c3", then
     * 1, then "u7".
     */
    public RemoteCategoryData[] findAll(int type, String localUserID, String localCategoryID) throws SQLException {
        PreparedStatement statement = null;
        
        try{
            statement = connection.prepareStatement(SQL_FIND_BY_USER_Category);          
            statement.setString(1, localCategoryID);
            statement.setInt(2, type);
            statement.setString(3, localUserID);
            return retrieve(statement, SQL_FIND_BY_USER_Category);
        }finally{
            close(statement);
        }     
    }
    
    /**
     * Returns the first row matching the repository, the bound local category and the remote
     * category ID, or null when no such mapping exists.
     */
    public RemoteCategoryData find(String repositoryID, String localCategory, String remoteCategory) throws SQLException {
        PreparedStatement statement = null;
        
        try{
            statement = connection.prepareStatement(SQL_CHECK_EXISTED);          
            statement.setString(1, repositoryID);
            statement.setString(2, localCategory);
            statement.setString(3, remoteCategory);

            RemoteCategoryData[] datas =  retrieve(statement, SQL_CHECK_EXISTED);
            return datas == null || datas.length <= 0 ? null : datas[0];
        }finally{
            close(statement);
        }    
    }


    /**
     * Lists categories for every remote row with the given type and user, whatever local category
     * they are bound to.
     */
    public RemoteCategoryData[] findAll(int type, String localUserID) throws SQLException {
        PreparedStatement statement = null;
        
        try{
            statement = connection.prepareStatement(SQL_FIND_BY_USER);          
            statement.setInt(1, type);
            statement.setString(2, localUserID);
            return retrieve(statement, SQL_FIND_BY_USER);
        }finally{
            close(statement);
        }     
    }
    
    /**
     * Maps each result row into a new RemoteCategoryData via populate and keeps result-set order;
     * an empty result gives an empty array, not null. It closes the result set and the statement
     * itself, and the callers' finally blocks then call close on that statement again. The sql
     * argument appears only in the trace message.
     */
    private RemoteCategoryData[]  retrieve(PreparedStatement statement, String sql) throws SQLException{
        // start stays 0 unless trace is enabled, and the elapsed time is logged only under the
        // same check, so a 0 start is never used.
        long start = 0l;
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
            log.trace("["+ (System.currentTimeMillis() - start) + "]: query " + sql);
        }
        return result.toArray(new RemoteCategoryData[result.size()]);
    }
    
    /**
     * Reads columns by name, so the column order of SELECT * does not matter, and it uses the
     * table's BINGDING_CATEGORY spelling. Under JDBC, a SQL NULL in AUTO_UPDATE, AUTO_MATCH or
     * type becomes false or 0.
     */
    protected void populate(ResultSet rs, RemoteCategoryData data) throws SQLException{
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
