/*
 * Stores and queries rows of the membership table, each linking an item to a parent under a PKID
 * key, with dates, role, status, type, name, validation and points. Writes and counts bind values
 * by position and close the statement in a finally block, while row reads go through retrieve and
 * populate to build MembershipData arrays. Paged reads wrap a base query with toRangeQuery and
 * append an upper bound of fromIndex+number, then the lower bound fromIndex. Hierarchical queries
 * use Oracle CONNECT BY to walk from a parent down through items that are themselves parents.
 * search and countResultNum take caller SQL and bind SQLParameter values in array order.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.dao.MembershipDao;
import com.braravik.longcon.security.data.MembershipData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.RowSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcMembershipDao extends JdbcDao implements MembershipDao {
	private static final Log log = LogFactory.getLog(JdbcMembershipDao.class);

	/**
	 * The fifteen placeholders follow this column order, and create binds them one for one; PKID
	 * is the twelfth.
	 */
	private static final String SQL_CREATE = "insert into membership(itemid, parentid,reason,title,applytime,createtime,effecttime,passtime,role,status,itemtype,PKID, NAME, VALIDATION, POINTS) "
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SQL_DELETE = "delete from membership where parentid=? and itemid=?";

	private static final String SQL_DELETE2 = "delete from membership where parentid=?";

	private static final String SQL_DELETE3 = "delete from membership where itemid=?";

	private static final String SQL_FIND_BY_PKID = "select * from membership where PKID=?";

	private static final String SQL_DELETE_BY_PKID = "delete from membership where PKID=?";

	private static final String SQL_FIND_BY_PARENTID_AND_ITEMTYPE = "select * from membership where parentid=? and itemtype=?";

	private static final String SQL_FIND_BY_PARENTID_AND_ITEMID = "select * from membership where parentid=? and itemid=?";
	
	private static final String SQL_GET_POINT_BY_ID = "select t.points from membership t where t.pkid =? ";

	private static final String SQL_COUNT_APPLICATION_BY_GROUP = "select count(itemid) from membership where parentid=?";

	/**
	 * This is an Oracle hierarchical count. It starts at rows whose parentid is the given id, then
	 * keeps following rows whose parentid equals an itemid already found, so it counts every
	 * descendant and not just direct members.
	 */
	private static final String SQL_COUNT_Recursive_BY_GROUP = "select count(itemid) from membership start with parentid=? connect by PRIOR itemid=parentid";

	private static final String SQL_COUNT_MEMBERS_BY_GROUPID_AND_STATUS = "select count(itemid) from membership where parentid=? and status=?";

	/**
	 * This statement and SQL_FIND_PARENT_ID only touch rows with itemtype '2'; rows of other item
	 * types with the same itemid are left alone.
	 */
	private static final String SQL_UPDATE_PARENT = "update membership set parentid = ? where itemid=? and itemtype = '2'";

	private static final String SQL_FIND_PARENT_ID = "select parentid from  membership where itemid=? and itemtype = '2'";

	private static final String SQL_FIND_APPLICATION_BY_GROUP2 = "select * from membership where parentid=?";

	private static final String SQL_FIND_APPLICATION_BY_GROUP3 = "select * from membership where parentid=? and status=? ";

	/**
	 * Matches the item id against every row reached from the parent through the CONNECT BY walk,
	 * so a grandchild also counts as a child.
	 */
	private static final String SQL_CHECK_CHILD = "select * from membership where itemid=? start with parentid=? connect by prior itemid= parentid ";
	
	private static final String SQL_FIND_GROUP_BY_TYPE ="select * from MEMBERSHIP   where itemId = ? and itemtype =? order by role";
	
	private static final String SQL_FIND_GROUP_BY_ItemID ="select * from MEMBERSHIP   where itemId = ? order by role";	
	
	/**
	 * Joins GROUPS so that only memberships whose parent is a group of type 'client' are returned,
	 * oldest application first.
	 */
	private static final String SQL_FIND_ALL_GROUP_BY_TYPE ="select m.* from MEMBERSHIP m, GROUPS g  where m.itemId = ? and m.itemtype =? and g.id = m.parentid and g.type='client' order by m.applytime";
	
	public void create(MembershipData membership) throws SQLException {

		PreparedStatement command = null;
		try {

			// When no id is set, one is taken from getNextID and stored back on the passed object,
			// so the caller can read the PKID that was inserted.
			if(membership.getId() == null )
				membership.setId(getNextID() + "");

			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1, membership.getItemId());
			command.setString(2, membership.getParentId());
			command.setString(3, membership.getReason());
			command.setString(4, membership.getTitle());
			command.setTimestamp(5, toTimestame(membership.getApplyDate()));
			command.setTimestamp(6, toTimestame(membership.getCreateDate()));
			command.setTimestamp(7, toTimestame(membership.getEffectiveDate()));
			command.setTimestamp(8, toTimestame(membership.getPassDate()));
			command.setInt(9, membership.getRole());
			command.setString(10, membership.getStatus());
			command.setInt(11, membership.getItemType());
			command.setString(12, membership.getId());
			command.setString(13, membership.getName());
			command.setString(14, membership.getValidation());
			command.setInt(15, membership.getPoint());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes only the single row linking this parentid to this itemid.
	 */
	public void delete(String groupId, String principalId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE);
			command.setString(1, groupId);
			command.setString(2, principalId);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes every direct row under the parent; rows further down the hierarchy are not touched.
	 */
	public void deleteByParent(String groupid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE2);
			command.setString(1, groupid);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes the item from every parent it belongs to.
	 */
	public void deleteByItem(String itemid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE3);
			command.setString(1, itemid);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Matches on PKID and overwrites every other column, itemid and parentid included. Any string
	 * or date field left null on the object becomes null in the row.
	 */
	public void update(MembershipData membership) throws SQLException {
		String SQL_UPDATE = "update membership set parentid=? , reason=? , title=? , status=?, applytime=?, "
				+ "createTime=? , effecttime=?, passtime=? , itemtype=? , itemid=? , role=?, NAME=?, VALIDATION=?, POINTS=? where PKID=?";
		PreparedStatement statement = null;
		
		try {
			statement = connection.prepareStatement(SQL_UPDATE);
			statement.setString(1, membership.getParentId());
			statement.setString(2, membership.getReason());
			statement.setString(3, membership.getTitle());
			statement.setString(4, membership.getStatus());
			statement.setTimestamp(5, toTimestame(membership.getApplyDate()));
			statement.setTimestamp(6, toTimestame(membership.getCreateDate()));
			statement
					.setTimestamp(7, toTimestame(membership.getEffectiveDate()));
			statement.setTimestamp(8, toTimestame(membership.getPassDate()));
			statement.setInt(9, membership.getItemType());
			statement.setString(10, membership.getItemId());
			statement.setInt(11, membership.getRole());
			statement.setString(12, membership.getName());
			statement.setString(13, membership.getValidation());
			statement.setInt(14, membership.getPoint());
			statement.setString(15, membership.getId());

			// startTime is only set when trace logging is on, and the closing log checks the same
			// flag, so the elapsed time is computed only when it was started.
			long startTime = 0;
			if (log.isTraceEnabled()) {
				startTime = System.currentTimeMillis();
				log.trace("Start execute: " + SQL_UPDATE);
			}

			statement.executeUpdate();

			if (log.isTraceEnabled()) {
				log.trace("End execute, the last time is : "
						+ (System.currentTimeMillis() - startTime)
						+ SQL_UPDATE);
			}

		} finally {
			close(statement);
		}
	}

	/**
	 * Returns the first row with this PKID, or null when none exists.
	 */
	public MembershipData findByPkid(String pkid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_PKID);
			command.setString(1, pkid);
			MembershipData[] result = retrieve(command, SQL_FIND_BY_PKID);

			if (result == null || result.length <= 0)
				return null;

			return result[0];
		} finally {
			close(command);
		}
	}

	public void deleteByPkid(String pkid) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_DELETE_BY_PKID);
			command.setString(1, pkid);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	public MembershipData[] findByParentAndItemtype(String parentid, int itemtype)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_FIND_BY_PARENTID_AND_ITEMTYPE);
			command.setString(1, parentid);
			command.setInt(2, itemtype);
			return retrieve(command,
					SQL_FIND_BY_PARENTID_AND_ITEMTYPE);
		} finally {
			close(command);
		}
	}

	/**
	 * Follows the same first-row-or-null rule as findByPkid, keyed by the parent and item pair.
	 */
	public MembershipData findByParentAndItem(String parentID, String itemID)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_FIND_BY_PARENTID_AND_ITEMID);
			command.setString(1, parentID);
			command.setString(2, itemID);
			MembershipData[] result = retrieve(command,
					SQL_FIND_BY_PARENTID_AND_ITEMID);

			if (result.length <= 0)
				return null;

			return result[0];
		} finally {
			close(command);
		}
	}
	
	/**
	 * Reads the points column of one row by PKID through the inherited queryInt.
	 */
	public int getPoint(String membershipID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_GET_POINT_BY_ID);
			command.setString(1, membershipID);
			return queryInt(command);
		} finally {
			close(command);
		}
	}
	
	/**
	 * Counts direct rows under the parent only; countRecursiveByParent counts the whole subtree.
	 */
	public int countByParent(String groupID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_COUNT_APPLICATION_BY_GROUP);
			command.setString(1, groupID);
			return queryInt(command);
		} finally {
			close(command);
		}
	}
	
	public int countRecursiveByParent(String groupID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_COUNT_Recursive_BY_GROUP);
			command.setString(1, groupID);
			return queryInt(command);
		} finally {
			close(command);
		}
	}
	
	public int countByParentAndStatus(String groupID, String status)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_COUNT_MEMBERS_BY_GROUPID_AND_STATUS);
			command.setString(1, groupID);
			command.setString(2, status);
			return queryInt(command);
		} finally {
			close(command);
		}
	}

	public void updateParentId(String parentId, String itemId)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_UPDATE_PARENT);
			command.setString(1, parentId);
			command.setString(2, itemId);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Returns the parentid of the item's type '2' row through queryString.
	 */
	public String findParentGroupId(String itemId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection
					.prepareStatement(SQL_FIND_PARENT_ID);
			command.setString(1, itemId);
			return queryString(command);
		} finally {
			close(command);
		}
	}
	
	/**
	 * Pages through the parent's rows. For example, with fromIndex 20 and number 10, the bound
	 * values are 30 and then 20.
	 */
	public MembershipData[] findByGroup(String groupID, int fromIndex,
			int number) throws SQLException {

		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(toRangeQuery(SQL_FIND_APPLICATION_BY_GROUP2));
			command.setString(1, groupID);
			// the range query takes the upper bound, then the lower bound
			command.setInt(2, fromIndex+number);
			command.setInt(3, fromIndex);
			return retrieve(command,
					SQL_FIND_APPLICATION_BY_GROUP2);
		} finally {
			close(command);
		}
	}
	/**
	 * Uses the same paging as above with status as an extra filter, so the two bounds move to
	 * positions 3 and 4.
	 */
	public MembershipData[] findByGroup(String groupID, String status,
			int fromIndex, int number) throws SQLException {

		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(toRangeQuery(SQL_FIND_APPLICATION_BY_GROUP3));
			command.setString(1, groupID);
			command.setString(2, status);
			command.setInt(3, fromIndex+number);
			command.setInt(4, fromIndex);
			return retrieve(command,
					SQL_FIND_APPLICATION_BY_GROUP3);
		} finally {
			close(command);
		}
	}
	/**
	 * childId binds first because it fills the itemid placeholder, which comes before START WITH
	 * parentid in SQL_CHECK_CHILD. A single row found is enough to return true.
	 */
	public boolean isChild(String parentId, String childId)
			throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_CHECK_CHILD);
			command.setString(1, childId);
			command.setString(2, parentId);
			
			ResultSet rs = command.executeQuery();
			if(rs.next())				
				return true;			
		} finally {
			close(command);
		}
		
		return false;
	}
	
	/**
	 * Runs the caller's query into a cached row set and keeps the first column of the last row as
	 * a long. With no rows it returns 0, so it suits a query that yields one count row.
	 */
	public long countResultNum(String query, SQLParameter[] parameters)
			throws SQLException {

		long result = 0;
		PreparedStatement command = null;
		try {
			command = createStatement(query, parameters);
			RowSet rowset = createCacheRowSet(command);
			while (rowset.next()) {
				result = rowset.getLong(1);
			}
		} finally {
			close(command);
		}
		return result;

	}

	/**
	 * Binds each parameter's value with setObject at positions 1, 2, and so on, in array order,
	 * leaving the SQL type to the driver. A null or empty array leaves the statement unbound.
	 */
	private PreparedStatement createStatement(String sql,
			SQLParameter[] parameters) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(sql);
			if (parameters != null && parameters.length > 0) {
				for (int i = 0; i < parameters.length; i++) {
					command.setObject(i + 1, parameters[i].getValue());
				}
			}
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}
		return command;
	}		

	/**
	 * Lists the parent rows an item belongs to with the given item type, ordered by role.
	 */
	public MembershipData[] findByItemAndType(String itemID, int type)
			throws SQLException{
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_GROUP_BY_TYPE);
			command.setString(1, itemID);
			command.setInt(2, type);
			return retrieve(command, SQL_FIND_GROUP_BY_TYPE);
		} finally {
			close(command);
		}
	}

	/**
	 * Does the same lookup without the type filter, also ordered by role.
	 */
	public MembershipData[] findByItemAndType(String itemID)
			throws SQLException{
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_GROUP_BY_ItemID);
			command.setString(1, itemID);
			return retrieve(command, SQL_FIND_GROUP_BY_ItemID);
		} finally {
			close(command);
		}
	}
	
	public MembershipData[] findClientGroupsByProposerAndType(String orgID, int type)
	throws SQLException{
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_ALL_GROUP_BY_TYPE);
			command.setString(1, orgID);
			command.setInt(2, type);
			return retrieve(command, SQL_FIND_ALL_GROUP_BY_TYPE);
		} finally {
			close(command);
		}
	}
	
	/**
	 * Copies the caller's parameters into a list and appends the two range bounds after them. The
	 * caller's query must therefore hold exactly as many placeholders as parameters, before
	 * toRangeQuery adds its own two. For example, 3 parameters with fromIndex 0 and number 25 bind
	 * as the 3 values, then 25, then 0.
	 */
	public MembershipData[] search(String query, SQLParameter[] parameters, int fromIndex,
			int number) throws SQLException {
		String sql=toRangeQuery(query);
		List<SQLParameter> all =new ArrayList<SQLParameter>();
		if(parameters!=null){
			Collections.addAll(all, parameters);
		}
		all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex+number)));
		all.add(new SQLParameter(Types.INTEGER, new Integer(fromIndex)));
		PreparedStatement command = null;
		try {
			command = createStatement(sql, all.toArray(new SQLParameter[all.size()]));
			return retrieve(command, sql);
		} finally {
			close(command);
		}
	}
	
	/**
	 * Runs the caller's query with its parameters, without paging, and maps every row.
	 */
	public MembershipData[] search(String query, SQLParameter[] parameters) throws SQLException {
		PreparedStatement command = null;
		try {
			command = createStatement(query, parameters);
			return retrieve(command, query);
		} finally {
			close(command);
		}
	}

	/**
	 * Executes the query, timing it only under trace logging, and maps each row in result order
	 * into a new MembershipData. No rows give an empty array rather than null.
	 */
	private MembershipData[] retrieve(PreparedStatement statement,String sql)
			throws SQLException {
		long start = 0;
		if (log.isTraceEnabled()) {
			start = System.currentTimeMillis();
		}
		ResultSet rs = statement.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace("[" + (System.currentTimeMillis() - start) + "]: query "
					+ sql);
		}
		ArrayList<MembershipData> result = new ArrayList<MembershipData>();
		while (rs.next()) {
			MembershipData membership = new MembershipData();
			populate(rs, membership);
			result.add(membership);
		}
		rs.close();
		statement.close();
		return result
				.toArray(new MembershipData[result.size()]);
	}
	
	/**
	 * Columns are read by name, so the query must return all fifteen membership columns. Every row
	 * query here selects * or m.*, which supplies them.
	 */
	protected void populate(ResultSet rs, MembershipData membership)
			throws SQLException {
		membership.setApplyDate(rs.getTimestamp("applytime"));
		membership.setCreateDate(rs.getTimestamp("createtime"));
		membership.setEffectiveDate(rs.getTimestamp("effecttime"));
		membership.setItemId(rs.getString("itemid"));
		membership.setParentId(rs.getString("parentid"));
		membership.setPassDate(rs.getTimestamp("passtime"));
		membership.setReason(rs.getString("reason"));
		membership.setRole(rs.getInt("role"));
		membership.setStatus(rs.getString("status"));
		membership.setTitle(rs.getString("title"));
		membership.setItemType(rs.getInt("itemtype"));
		membership.setId(rs.getString("PKID"));
		membership.setName(rs.getString("NAME"));
		membership.setPoint(rs.getInt("POINTS"));
		membership.setValidation(rs.getString("VALIDATION"));
	}
}
