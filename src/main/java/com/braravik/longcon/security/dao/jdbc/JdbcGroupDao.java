/*
 * Reads and writes GROUPS rows as GroupData objects, joining the membership, consumer, service and
 * node tables to find groups by parent, member, service or organization. Each finder prepares one
 * statement, binds its arguments and hands it to retrieve, which executes the query, maps each row
 * through populate and returns an array that is empty when nothing matches. Single-result finders
 * return the first element or null. Paged lookups rewrite their SQL through toRangeQuery and bind
 * two extra integers after the query's own parameters: the upper bound first, then the start
 * index. Deletion goes through the stored procedure pro_delete_group.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.data.GroupData;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcGroupDao extends JdbcDao implements GroupDao {

	/**
	 * Used only at trace level, to time queries and updates.
	 */
	private static final Log log = LogFactory.getLog(JdbcGroupDao.class);

	private static final String SQL_CREATE = "insert into GROUPS (id, name, type, root, orgid, createtime,creatorid, description,workflow,defaultperiod,ITEMTYPE )  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

	/**
	 * Direct children only: membership rows with itemtype 2 whose parentid is the given id, newest
	 * group first.
	 */
	private static final String SQL_FIND_BY_PARENT_ID = "select g.* from groups g, membership m where m.itemtype=2 and m.parentid =? and g.id=m.itemid  order by g.createtime desc";

	/**
	 * Oracle hierarchical query that walks membership down from the given parentid through every
	 * level, so groups at any depth below the parent are returned; distinct drops items reached
	 * twice.
	 */
	private static final String SQL_FIND_BY_PARENT_RECURSIVE = "select * from groups g where g.id in  (select distinct m.itemid from membership m start with parentid =? connect by PRIOR itemid = parentid) ";

	private static final String SQL_FIND_BY_NAME = "select * from GROUPS where NAME=?";
	private static final String SQL_FIND_BY_ORGID = "select * from GROUPS where orgid=?";
	private static final String SQL_FIND_BY_PRIMARYKEY = "select * from GROUPS where id=?";
	/**
	 * The reverse of the parent lookup: groups that list the given id as a member item, with no
	 * itemtype filter.
	 */
	private static final String SQL_findByMembership = "select g.* from groups g, membership m where m.itemid =? and g.id=m.parentid";
	private static final String SQL_FIND_ROOT_BY_ORGID = "select * from GROUPS where root=1 and orgid=? and type=?";
	private static final String SQL_FIND_ROOT_Groups_BY_ORGID = "select * from GROUPS where root=1 and orgid=?";
	
	/**
	 * Client groups that consume a service whose name and description match the patterns, that do
	 * not already have the item as a member, and whose service belongs to another organization.
	 */
	private static final String SQL_FIND_AVAILABLEGROUP = "select distinct g.* from groups g, service s where s.name like ? and s.description like ? and exists(select c.groupid from consumer c where c.groupid=g.id and c.serviceid = s.id) and not exists(select m.parentid from membership m where m.itemid =? and m.parentid = g.id) and s.orgid != ? and g.type='client' order by createtime desc";
	
	/**
	 * Same conditions as the find query without the ordering, wrapped in a count so the page total
	 * agrees with the paged rows.
	 */
	private static final String SQL_COUNT_AVAILABLEGROUP = "select count(id) from (select distinct g.* from groups g, service s where s.name like ? and s.description like ? and exists(select c.groupid from consumer c where c.groupid=g.id and c.serviceid = s.id) and not exists(select m.parentid from membership m where m.itemid =? and m.parentid = g.id) and s.orgid != ? and g.type='client' )";
	
	private static final String SQL_FIND_BY_SERVICE  = "select g.* from groups g, consumer c where c.groupid=g.id and c.serviceid=? and g.type='client'";
	
	/**
	 * Joins node on pkid to keep groups under one node parent that also belong to one
	 * organization.
	 */
	private static final String SQL_FIND_BY_PARENT_ORG=
		" Select t.* From Groups t ,node n "+
		"   Where t.Id = n.pkid And n.parent_id =? And t.Orgid =? ";
		
		
	public void create(GroupData data) throws SQLException {
		PreparedStatement command = null;
		try {
			// An id is generated only when the caller left it null, and it is written back into
			// data so the caller sees the stored key.
			if (data.getId()==null)
				data.setId(String.valueOf(getNextID()));		
			command = this.connection.prepareStatement(SQL_CREATE);
			command.setString(1, data.getId());
			command.setString(2, data.getGroupName());
			command.setString(3, data.getType());
			command.setBoolean(4, data.isRoot());
			command.setString(5, data.getOrganizationId());
			command.setTimestamp(6, toTimestame(data.getRegisterDate()));
			command.setString(7, data.getCreatorId());
			command.setString(8, data.getDescription());
			command.setString(9, data.getWorkflow());
			command.setInt(10, data.getDefaultPeriod());
			command.setInt(11, data.getItemType());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	public void delete(String id) throws  SQLException{
		CallableStatement proc=null;
		try{
			// The delete logic lives in the database procedure; only the group id is passed to it.
			proc=connection.prepareCall("{ call pro_delete_group(?) }");
			proc.setString(1, id);
			proc.execute();
		}finally{
			close(proc);
		}
	}

	public GroupData[] findByParent(String parentId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_PARENT_ID);
			command.setString(1, parentId);
			// The SQL text is passed only so trace logging can name the query.
			return retrieve(command, SQL_FIND_BY_PARENT_ID);
		} finally {
			close(command);
		}
	}

	public GroupData[] findByParentRecursive(String parentId)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_FIND_BY_PARENT_RECURSIVE);
			command.setString(1, parentId);
			return retrieve(command, SQL_FIND_BY_PARENT_RECURSIVE);
		} finally {
			close(command);
		}
	}

	public GroupData[] findByName(String name) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_NAME);
			command.setString(1, name);
			return retrieve(command, SQL_FIND_BY_NAME);
		} finally {
			close(command);
		}
	}

	public GroupData[] findByOrganization(String orgID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_ORGID);
			command.setString(1, orgID);
			return retrieve(command, SQL_FIND_BY_ORGID);
		} finally {
			close(command);
		}
	}

	public GroupData findByPrimaryKey(String id) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_BY_PRIMARYKEY);
			command.setString(1, id);
			GroupData[] result = retrieve(command, SQL_FIND_BY_PRIMARYKEY);
			// An empty array means there is no such id; if the id matched several rows, only the
			// first is used.
			if (result.length <= 0)
				return null;
			return result[0];
		} finally {
			close(command);
		}
	}
	
	
	/**
	 * Binds parameters by position with setObject, so parameter i goes to placeholder i+1; only
	 * each SQLParameter's value is read here. A null or empty array leaves the statement unbound,
	 * and an SQLException is rethrown as the unchecked JdbcException.
	 */
	private PreparedStatement  createStatement(String sql, SQLParameter[] parameters){
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(sql);
			if (parameters != null && parameters.length > 0){
				for (int i = 0; i < parameters.length; i++){
					command.setObject(i+1, parameters[i].getValue());
				}
			}	
			return command;
		} catch(SQLException ex){
			throw new JdbcException(ex);
		}
	}

	public void update(GroupData data) throws SQLException {
		// The id column is set to its current value, and ITEMTYPE is not in the statement, so it
		// keeps the value given at create time.
		String SQL_UPDATE = "update GROUPS set id=?, creatorid=?, description=?, name=? , orgid=?, createtime=? , root=? , type=? , workflow=? , defaultperiod=? where id=?";
		PreparedStatement statement=null;
		try{
			statement = connection.prepareStatement(SQL_UPDATE);
			statement.setString(1,data.getId());
			statement.setString(2,data.getCreatorId());
			statement.setString(3,data.getDescription());
			statement.setString(4,data.getGroupName());			
			statement.setString(5,data.getOrganizationId());
			statement.setTimestamp(6, toTimestame(data.getRegisterDate()));
			statement.setBoolean(7,data.isRoot());
			statement.setString(8,data.getType());
			statement.setString(9, data.getWorkflow());
			statement.setInt(10, data.getDefaultPeriod());
			statement.setString(11,data.getId());
			
			// The elapsed time is logged only when trace is on at both checks; otherwise startTime
			// stays 0 and is unused.
			long startTime = 0L;
			if (log.isTraceEnabled()){
				startTime = System.currentTimeMillis();
				log.trace("Start execute: " + SQL_UPDATE);
			}	
			statement.executeUpdate();
			if (log.isTraceEnabled()){
				log.trace("End execute, the last time is : " + (System.currentTimeMillis() - startTime) + SQL_UPDATE);
			}	
		}
		finally{
			close(statement);
		}
	}
	
	
	public GroupData [] findByMembership(String memberID) throws SQLException{
		PreparedStatement command = null;
		try{
			command=this.connection.prepareStatement(SQL_findByMembership);
			command.setString(1,memberID);
			return retrieve(command,SQL_findByMembership);
		}
		finally{
			close(command);
		}
	}

	/**
	 * Only the first root of that type is returned, or null when there is none.
	 */
	public GroupData findRootByOrgId(String orgId, String type)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_FIND_ROOT_BY_ORGID);
			command.setString(1, orgId);
			command.setString(2, type);
			GroupData[] result = retrieve(command,SQL_FIND_ROOT_BY_ORGID);
			if (result.length <= 0)
				return null;
			return result[0];
		} finally {
			close(command);
		}
	}

	public GroupData[] findRootGroups(String orgID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_FIND_ROOT_Groups_BY_ORGID);
			command.setString(1, orgID);
			return retrieve(command, SQL_FIND_ROOT_Groups_BY_ORGID);
		} finally {
			close(command);
		}
	}

	public GroupData[] findAvailableGroup(String serName,
			String serDescription, String itemid, String orgid, int index,
			int number) throws SQLException {
		// toRangeQuery adds two placeholders after the four in the base query. For index 20 and
		// number 10, placeholders 5 and 6 get 30 and 20.
		String sql = toRangeQuery(SQL_FIND_AVAILABLEGROUP);
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(sql);
			// Service name and description match as substrings because they are wrapped in %; a
			// null argument becomes the text null through string concatenation.
			command.setString(1, "%" + serName + "%");
			command.setString(2, "%" + serDescription + "%");
			command.setString(3, itemid);
			command.setString(4, orgid);
			command.setInt(5, index + number);
			command.setInt(6, index);
			return retrieve(command, sql);
		} finally {
			close(command);
		}

	}

	public long countAvailableGroup(String serName, String serDescription,
			String itemid, String orgid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_COUNT_AVAILABLEGROUP);
			command.setString(1, "%" + serName + "%");
			command.setString(2, "%" + serDescription + "%");
			command.setString(3, itemid);
			command.setString(4, orgid);
			return queryLong(command);
		} finally {
			close(command);
		}
	}

	public GroupData[] findByServiceId(String serviceId) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(SQL_FIND_BY_SERVICE);
			statement.setString(1, serviceId);
			return retrieve(statement, SQL_FIND_BY_SERVICE);
		} finally {
			close(statement);
		}

	}
	
	
	/**
	 * Logs how long executeQuery took at trace level, then builds one GroupData per row via
	 * populate. It closes the result set and statement before returning. If executeQuery or
	 * populate throws, those closes are skipped and the caller's finally close handles the
	 * statement.
	 */
	private GroupData[] retrieve(PreparedStatement statement, String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace("[" + (end - start) + "]: query " + sql);
		}
		ArrayList<GroupData> result = new ArrayList<GroupData>();
		while (rs.next()) {
			GroupData group = new GroupData();
			populate(rs, group);
			result.add(group);
		}
		rs.close();
		statement.close();
		return result.toArray(new GroupData[result.size()]);
	}

	/**
	 * Reads columns by name, so every query passed to retrieve must select all of these columns,
	 * as the select * and select g.* forms do. Through the JDBC getters a null root reads as
	 * false, and a null defaultperiod or ITEMTYPE reads as 0.
	 */
	protected void populate(ResultSet rs, GroupData data) throws SQLException {
		data.setGroupName(rs.getString("name"));
		data.setId(rs.getString("id"));
		data.setOrgId(rs.getString("orgid"));
		data.setRegisterDate(rs.getTimestamp("createtime"));
		data.setRoot(rs.getBoolean("root"));
		data.setType(rs.getString("type"));
		data.setDescription(rs.getString("description"));
		data.setCreatorId(rs.getString("creatorid"));
		data.setWorkflow(rs.getString("workflow"));
		data.setDefaultPeriod(rs.getInt("defaultperiod"));
		data.setItemType(rs.getInt("ITEMTYPE"));
	}
	
	/**
	 * Binds the caller's query and parameters through createStatement and passes the statement to
	 * queryLong for a single long value.
	 */
	public long countResultNum(String query, SQLParameter[] parameters) throws SQLException{
		PreparedStatement command = null;
		try{
			command = createStatement(query, parameters);
			return queryLong(command);
		} finally {
			close(command);
		}	
	}

	public GroupData[] search(String query, SQLParameter[] parameters,
			int fromIndex, int number)
			throws SQLException {
		String sql = toRangeQuery(query);
		PreparedStatement statement = null;
		try {
			// Caller parameters come first and the range values last, in the same order
			// findAvailableGroup binds them: fromIndex+number, then fromIndex. For fromIndex 0 and
			// number 15 the extra values are 15 and 0.
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if (parameters != null) {
				Collections.addAll(all, parameters);
			}
			// add range arguments
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex + number)));
			all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));

			statement = createStatement(sql, all.toArray(new SQLParameter[all
					.size()]));
			return retrieve(statement, sql);
		} finally {
			close(statement);
		}
		
	}

	
	public GroupData findByParentAndOrg(String parent, String org)
		throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection
					.prepareStatement(SQL_FIND_BY_PARENT_ORG);
			command.setString(1, parent);
			command.setString(2, org);
			// With several matches only the first is returned, and the query has no order by, so
			// which row comes first is not fixed.
			GroupData[] result = retrieve(command,SQL_FIND_BY_PARENT_ORG);
			if (result.length <= 0)
				return null;
			return result[0];
		} finally {
			close(command);
		}
	}

}
