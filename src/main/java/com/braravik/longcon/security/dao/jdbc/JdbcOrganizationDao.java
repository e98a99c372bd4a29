/*
 * Reads and writes rows of the organization table over the inherited JDBC connection. Most finders
 * prepare a fixed query, bind their arguments and pass the statement to retrieve. retrieve runs
 * the query and maps each row through populate into an OrganizationData. Finders that expect one
 * row return the first element or null. findAll and search page their results with a nested rownum
 * window, and update and the ad hoc query methods bind their parameter lists by position through
 * createStatement. Deletes are handed to stored procedures.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.ReportData;
import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.dao.OrganizationDao;
import com.braravik.longcon.security.data.OrganizationData;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcOrganizationDao extends JdbcDao implements OrganizationDao {
  private static final Log log = LogFactory.getLog(JdbcOrganizationDao.class) ;

  /**
   * The seven placeholders are bound in this column order by create, so any change to the column
   * list must be matched there.
   */
  private static final String SQL_CREATE = "insert into organization (ID, ENTERPRISENAME,  OPEN, CREATETIME, CREATORID, UPDATEDATE,SOURCE  )  VALUES ( ?, ?, ?, ?, ?, ?, ?)" ;
  
	private static final String SQL_FIND_BY_PRIMARYKEY = "select * from organization where id =?";
	
	private static final String SQL_FIND_ALL_YEAR = "select distinct(To_char(createtime, 'yyyy')) years from organization" ;
	
	private static final String SQL_COUNT_ALL = "select count(id) from organization" ;
	
	private static final String SQL_FIND_BYADMIN = "select o.* from orgadmin oa,organization o where oa.orgid=o.id and oa.type='admin' and oa.userid=? order by oa.orgid";
	
	private static final String SQL_FIND_BYOrgAndAdmin = "select o.* from organization o, orgadmin a where a.orgid=o.id and a.orgid =? and a.userid=? and a.type=?";
  
  private static final String SQL_FIND_BY_MEMBER = "select distinct o.* from membership m,groups g,organization o where m.itemid=?  and m.parentid=g.id and o.id=g.orgid and g.type='group'";
  
  private static final String SQL_COUNT_BY_INDUSTRY = "select code,count(orgid) from orgIndustry where Length(code)=1 group by code";
  
  /**
   * Only memberships whose role is one of the two codes listed here qualify, and only through
   * groups of type 'group'.
   */
  private static final String SQL_FIND_BY_ORG_MEMBER = "select distinct o.* from membership m,groups g,organization o where g.type='group' and o.id=? and itemid=? and (role=12 or role=11) and m.parentid=g.id and o.id=g.orgid";
  
  /**
   * Same as the member query except that the group must be of type 'client'.
   */
  private static final String SQL_FIND_BY_ORG_CLIENT = "select distinct o.* from membership m,groups g,organization o where g.type='client' and o.id=? and itemid=? and (role=12 or role=11) and m.parentid=g.id and o.id=g.orgid";
  
  /**
   * Matches either the stored enterprise name or an 'org-enterprisename' string property attached
   * to the organization, so both placeholders take the same value.
   */
  private static final String SQL_FIND_BY_COMMONNAME = "select o.* from organization o where o.ENTERPRISENAME =?" + 
      "   Or Exists (Select * From String_Value s Where s.property_id ='org-enterprisename' And s.Value = ? And o.Id = s.Node_Id) " ;
	
	/**
	 * Inserts one row with every column taken from data, including null ones; timestamps are
	 * converted with toTimestame before binding.
	 */
	public void create(OrganizationData data) throws SQLException {
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(SQL_CREATE);
      statement.setString(1, data.getId());
      statement.setString(2, data.getEnterpriseName());
      statement.setString(3, data.getOpen());
      statement.setTimestamp(4, toTimestame(data.getCreateTime()));
      statement.setString(5, data.getCreatorId());
      statement.setTimestamp(6, toTimestame(data.getUpdateDate()));
      statement.setString(7, data.getSource()) ;

      statement.executeUpdate() ;
    } finally {
      close(statement);
    }
  }

  /**
   * Deletion is done entirely by the stored procedure, which receives only the organization id.
   */
  public void delete(String id) throws SQLException 
  {
        CallableStatement proc = null;
        try {
            proc = connection.prepareCall("{ call pro_delete_Organization(?) }");
            proc.setString(1, id);
            proc.execute();
        } finally {
            close(proc);
    }
  }
  
  /**
   * The given group id is the procedure's only argument.
   */
  public void deleteGroup(String groupId) throws SQLException 
  {
        CallableStatement proc = null;
        try {
            proc = connection.prepareCall("{ call pro_delete_GroupByOrg(?) }");
            proc.setString(1, groupId);
            proc.execute();
        } finally {
            close(proc);
    }
  }
  
  /**
   * Returns the first matching row, or null when the id matches nothing.
   */
  public OrganizationData findByPrimaryKey(String id) throws SQLException {
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(SQL_FIND_BY_PRIMARYKEY);
      statement.setString(1, id);
      OrganizationData[] result = retrieve(statement, SQL_FIND_BY_PRIMARYKEY);

      if (result.length <= 0) {
        return null;
      }

      return result[0];
    } finally {
      close(statement);
    }
  }
	
 /**
  * Returns one page of all organizations, sorted by sort; fromIndex is the number of rows skipped
  * and number is the page size.
  */
 public OrganizationData[] findAll(String sort, String order, int fromIndex, int number) throws SQLException
  { 	
	// sort is concatenated into the SQL, so only plain column names are accepted
	if(sort != null && !sort.matches("[A-Za-z0-9_.]+(\\s*,\\s*[A-Za-z0-9_.]+)*"))
	  throw new SQLException("Invalid sort column: " + sort);
	// A null sort passes the check above and is concatenated as the text "null".
	String SQL_FIND_ALL = "select * from organization order by " + sort ;
	// The comparison is exact, so only lowercase "desc" reverses the order; order must not be
	// null.
	if(order.equals("desc"))
	  SQL_FIND_ALL = SQL_FIND_ALL + " desc" ;
    
    // Example: fromIndex 20 and number 10 give toIndex 30, so the inner query keeps rownum 1 to 30
    // and the outer filter keeps rownum_ 21 to 30.
    int toIndex = fromIndex + number;
    // The row numbers are taken after the inner ORDER BY has been applied, so the window follows
    // the sort; filtering rownum_ in an outer query is needed because rownum cannot be tested with
    // a greater-than on its own level.
    SQL_FIND_ALL = "SELECT * FROM ( SELECT row_.*, rownum rownum_ FROM ("
            + SQL_FIND_ALL + " ) row_ WHERE rownum <= " + toIndex
            + " ) WHERE rownum_ > " + fromIndex;

    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(SQL_FIND_ALL) ;
      return retrieve(statement, SQL_FIND_ALL);
    } finally {
      close(statement);
    }
  }

    /**
     * Yields each distinct four-digit creation year as a string; no ORDER BY is given, so the
     * order is whatever the database returns.
     */
    public String[] enumerateAllYear() throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_FIND_ALL_YEAR);
            return queryStringArray(statement);
        } finally
        {
            close(statement);
        }
    }

    public long countAll() throws SQLException
    {
        long result = 0L;
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_COUNT_ALL);
            result = queryLong(statement);
        } finally
        {
            close(statement);
        }
        return result;
    }
	
  /**
   * Updates only the columns whose values in data are non-null, so a field cannot be cleared to
   * null through this method.
   */
  public void update(OrganizationData data) throws SQLException{
  	// Setting id to itself gives the SET clause a first item, so each optional column can be
  	// appended with a leading comma.
  	String SQL_UPDATE = "update organization set id=? ";
    List<SQLParameter> list = new ArrayList<SQLParameter>(1);
    list.add(new SQLParameter(Types.VARCHAR, data.getId()));
    if (data.getEnterpriseName() != null){
      SQL_UPDATE += ", ENTERPRISENAME=? ";
      list.add(new SQLParameter(Types.VARCHAR, data.getEnterpriseName()));
    }
	if (data.getOpen() != null){
      SQL_UPDATE += ", OPEN=? ";
      list.add(new SQLParameter(Types.VARCHAR, data.getOpen()));
    }
	if (data.getCreateTime() != null){
      SQL_UPDATE += ", CREATETIME=? ";
      list.add(new SQLParameter(Types.TIMESTAMP, toTimestame(data.getCreateTime())));
    }
  	if (data.getCreatorId() != null){
      SQL_UPDATE += ", CREATORID=? ";
      list.add(new SQLParameter(Types.VARCHAR, data.getCreatorId()));
    }
	if (data.getUpdateDate() != null){
      SQL_UPDATE += ", UPDATEDATE=? ";
      list.add(new SQLParameter(Types.TIMESTAMP, toTimestame(data.getUpdateDate())));
    }
	if (data.getSource() != null){
      SQL_UPDATE += ", SOURCE=? ";
      list.add(new SQLParameter(Types.VARCHAR, data.getSource()));
    }
    
    // Example: with only source set, the statement is "update organization set id=? , SOURCE=?
    // where id=?" with parameters [id, source, id].
    SQL_UPDATE += "where id=?";
    list.add(new SQLParameter(Types.VARCHAR, data.getId()));
    
    // The array order must match the placeholder order, because createStatement binds by position.
    SQLParameter[] pars = new SQLParameter[list.size()];
    for (int i = 0; i < list.size(); i++){
      pars[i] = list.get(i);
    }
    
    PreparedStatement statement = null;
    try {
      statement = createStatement(SQL_UPDATE, pars);
      statement.executeUpdate();
    } finally {
      close(statement);
    }

  }
  
  /**
   * Organizations for which the user is recorded with type 'admin', ordered by organization id.
   */
  public OrganizationData[] findByAdmin(String userID) throws SQLException {
    PreparedStatement statement = null;
    try {
        statement = connection.prepareStatement(SQL_FIND_BYADMIN);
        statement.setString(1, userID);
        return retrieve(statement, SQL_FIND_BYADMIN);
    } finally {
        close(statement);
    }
  }
  
  /**
   * Looks up the organization only when the user holds the given link type on it; returns the
   * first match or null.
   */
  public OrganizationData findByOrgAndAdmin(String orgID, String userID , String type) throws SQLException {
    PreparedStatement statement = null;
    try {
        statement = connection.prepareStatement(SQL_FIND_BYOrgAndAdmin);
        statement.setString(1, orgID);
        statement.setString(2, userID);
        statement.setString(3, type);
        OrganizationData[] result = retrieve(statement, SQL_FIND_BYOrgAndAdmin);

        if (result.length <= 0) {
        return null;
      }
      return result[0];
    } finally {
        close(statement);
    }
  }

    public OrganizationData[] findByMember(String memberId) throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_FIND_BY_MEMBER);
            statement.setString(1, memberId);
            return retrieve(statement, SQL_FIND_BY_MEMBER);
        } finally
        {
            close(statement);
        }
    }

    /**
     * Counts organizations for each one-character industry code and returns a map from code to
     * count, both kept as strings; GROUP BY makes every key unique.
     */
    public Map countByIndustry() throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_COUNT_BY_INDUSTRY);
            RowSet rowset = createCacheRowSet(statement);
            Map map = new HashMap();
            for (; rowset.next(); map.put(rowset.getString(1), rowset.getString(2)));
            return map;
        } finally
        {
            close(statement);
        }
    }

    /**
     * Returns the organization when principalId is a member with a qualifying role in one of its
     * 'group' groups, otherwise null.
     */
    public OrganizationData findByOrgAndMember(String orgID, String principalId) throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_FIND_BY_ORG_MEMBER);
            statement.setString(1, orgID);
            statement.setString(2, principalId);
            OrganizationData result[] = retrieve(statement, SQL_FIND_BY_ORG_MEMBER);
            if(result.length <= 0)
                return null;
            return result[0];
        } finally
        {
            close(statement);
        }
    }

    /**
     * Same lookup through the organization's 'client' groups.
     */
    public OrganizationData findByOrgAndClient(String orgID, String principalId) throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_FIND_BY_ORG_CLIENT);
            statement.setString(1, orgID);
            statement.setString(2, principalId);
            OrganizationData result[] = retrieve(statement, SQL_FIND_BY_ORG_CLIENT);
            if(result.length <= 0)
                return null;
            return result[0];
        } finally
        {
            close(statement);
        }
    }

    public OrganizationData[] findByCommonname(String commonname) throws SQLException
    {
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_FIND_BY_COMMONNAME);
            statement.setString(1, commonname);
            statement.setString(2, commonname);
            return retrieve(statement, SQL_FIND_BY_COMMONNAME);
        } finally
        {
            close(statement);
        }
    }

    /**
     * Runs a caller-supplied query through toRangeQuery for paging; the caller's parameters are
     * bound first.
     */
    public OrganizationData[] search(String query, SQLParameter parameters[], int fromIndex, int number)
        throws SQLException
    {
        String sql = toRangeQuery(query);
        PreparedStatement statement = null;
        try
        {
            List<SQLParameter> all = new ArrayList<SQLParameter>();
            if(parameters != null)
                Collections.addAll(all, parameters);
            // The two range bounds are appended after the caller's parameters, upper bound
            // (fromIndex + number) first and then fromIndex, so the range query's last two
            // placeholders must take them in that order.
            all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
            all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
            statement = createStatement(sql, all.toArray(new SQLParameter[all.size()]));
            return retrieve(statement, sql);
        } finally
        {
            close(statement);
        }
    }

  /**
   * Binds each parameter with setObject using only its value; the declared SQL type is not passed.
   * A preparation or binding failure closes the statement and is rethrown as JdbcException, which
   * the missing throws clause shows to be unchecked.
   */
  private PreparedStatement createStatement(String sql, SQLParameter[] parameters)
  {
    PreparedStatement command = null;
    try{
      command = connection.prepareStatement(sql) ;
      if (parameters != null && parameters.length > 0){
        for (int i = 0; i < parameters.length; i++){
          command.setObject((i + 1), parameters[i].getValue());
        }
      }
      return command;
    } catch (SQLException ex) {
      close(command);
      throw new JdbcException(ex) ;
    }
  }

    /**
     * The query must yield the count in a form queryLong can read; parameters are bound by
     * position.
     */
    public long countResultNum(String query, SQLParameter parameters[]) throws SQLException
    {
        long result = 0L;
        PreparedStatement command = null;
        try
        {
            command = createStatement(query, parameters);
            result = queryLong(command);
        } finally
        {
            close(command);
        }
        return result;
    }

    /**
     * Expects rows of (x, y, count) and builds a map from each y to an inner map from x to count.
     */
    public Map statTwoDimension(String query, SQLParameter parameters[]) throws SQLException
    {
        PreparedStatement command = null;
        try
        {
            command = createStatement(query, parameters);
            RowSet rowset = createCacheRowSet(command);
            // Hashtable rejects null keys, so a null in the first or second column raises
            // NullPointerException.
            Map map = new Hashtable();
            for (; rowset.next();)
            {
                String x = rowset.getString(1);
                String y = rowset.getString(2);
                Map line = (Hashtable)map.get(y);
                if(line == null)
                    line = new Hashtable();
                // Example: rows (a, p, 3) and (b, p, 5) give {p={a=3, b=5}}; a repeated (x, y)
                // pair keeps the later count.
                line.put(x, new Integer(rowset.getInt(3)));
                map.put(y, line);
            }

            return map;
        }
        finally
        {
            close(command);
        }
    }
    
  /**
   * The sql argument is used only in the trace message, together with the query's elapsed
   * milliseconds.
   */
  private OrganizationData[] retrieve(PreparedStatement statement, String sql) throws SQLException
  {
    long start = 0 ;
    if (log.isTraceEnabled()) start = System.currentTimeMillis() ;

    ResultSet rs = statement.executeQuery();
    if (log.isTraceEnabled()){
      log.trace("[" + (System.currentTimeMillis() - start) + "]: query " + sql) ;
    }

    ArrayList<OrganizationData> result = new ArrayList<OrganizationData>() ;
    while(rs.next()){
      OrganizationData organization = new OrganizationData() ;
      populate(rs, organization) ;
      result.add(organization) ;
    }

    // Closes the result set and the statement itself, so the close in each caller's finally block
    // acts on a statement that is already closed.
    rs.close() ;
    statement.close() ;
    return result.toArray(new OrganizationData[result.size()]) ;
  }

  /**
   * Reads columns by name, so any query passed to retrieve must return ID, ENTERPRISENAME, OPEN,
   * CREATETIME, CREATORID, UPDATEDATE and SOURCE.
   */
  protected void populate(ResultSet rowset, OrganizationData data) throws SQLException {
    data.setId(rowset.getString("ID"));
    data.setEnterpriseName(rowset.getString("ENTERPRISENAME"));
    data.setOpen(rowset.getString("OPEN"));
    data.setCreateTime(rowset.getTimestamp("CREATETIME"));
	data.setCreatorId(rowset.getString("CREATORID"));
    data.setUpdateDate(rowset.getTimestamp("UPDATEDATE"));
    data.setSource(rowset.getString("SOURCE"));
  }

    /**
     * Always returns null; neither argument is read.
     */
    public ReportData[] stat(String query, SQLParameter parameters[])
    {
        return null;
    }
}
