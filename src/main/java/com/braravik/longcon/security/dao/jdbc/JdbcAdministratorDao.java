/*
 * Maintains rows of the orgadmin table, each linking an organization id, a user id and a type,
 * through the connection inherited from JdbcDao. Each method prepares one statement, binds its
 * string arguments in placeholder order and runs a single update. It then closes the statement in
 * a finally block, so the close also runs when binding or execution throws.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.security.dao.AdministratorDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcAdministratorDao extends JdbcDao implements AdministratorDao {

	private static final String SQL_CREATE = "insert into orgadmin(orgid, userid,type) values(?,?,?)" ;
	
	private static final String SQL_DELETE = "delete from orgadmin where orgid=? and userid=? and type=?";
	
	private static final String SQL_DELETEByOrg = "delete from orgadmin where orgid=?";
	
	public JdbcAdministratorDao() {
	}
	
	public void insert(String orgId, String userId,String type) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_CREATE);
			command.setString(1, orgId);
			command.setString(2, userId);
			command.setString(3, type);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Removes only the row matching all three values; when none matches the update affects zero
	 * rows and raises no error.
	 */
	public void delete(String orgId, String userId, String type) throws SQLException {
		PreparedStatement command = null;
		try {
			command = this.connection.prepareStatement(SQL_DELETE);
			command.setString(1, orgId);
			command.setString(2, userId);
			command.setString(3, type);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/* (non-Javadoc)
	 * @see com.braravik.longcon.security.dao.AdministratorDao#deleteByOrganization(java.lang.String)
	 */
	public void deleteByOrganization(String orgID) throws SQLException {
		PreparedStatement command = null;
		try {
			// Clears every administrator row of the organization, whatever its user or type.
			command = this.connection.prepareStatement(SQL_DELETEByOrg);
			command.setString(1, orgID);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

}
