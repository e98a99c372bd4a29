/*
 * Reads and writes rows of the serviceagent table, where each row holds a username and password
 * keyed by a user id and a service id. Each public method prepares one statement on the inherited
 * connection, binds values by position, runs it and closes it in a finally block. Lookups pass
 * through retrieve, which maps every result row into a new LoginCertData via populate.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.security.dao.LoginCertDao;
import com.braravik.longcon.security.data.LoginCertData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcLoginCertDao extends JdbcDao implements LoginCertDao {
	private static final Log log = LogFactory.getLog(JdbcLoginCertDao.class);

	private static String SQL_UPDATE = "update serviceagent set username=?, password=? where userid=? and serviceid=?";

	/**
	 * Overwrites username and password on the row matching the cert's userid and serviceid. The
	 * update count is not checked, so when no row matches, nothing changes and no error is raised.
	 */
	public void update(LoginCertData cert) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_UPDATE);
			command.setString(1, cert.getUsername());
			command.setString(2, cert.getPassword());
			command.setString(3, cert.getUserid());
			command.setString(4, cert.getServiceid());
			command.executeUpdate();
		} finally {
			close(command);
		}
	}
	private static String SQL_FIND_BY_USERID_SERVICEID=
		"select * from serviceagent where userid=? and serviceid=?";
	private static final String SQL_CREATE = 
		"insert into serviceagent(serviceid, userid,username,password) values(?,?,?,?)";
	/**
	 * Returns the first matching row, or null when the query yields none.
	 */
	public LoginCertData findByUserIdAndServiceId(String userID, String serviceId) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BY_USERID_SERVICEID);
			command.setString(1, userID);
			command.setString(2, serviceId);
			LoginCertData[] result =retrieve(command, SQL_FIND_BY_USERID_SERVICEID);
			if (result.length <= 0) {
				return null;
			}
			return result[0];
		} finally {
			close(command);
		}
	}

	/**
	 * The binding order follows the insert's column list, with serviceid first. In update, by
	 * contrast, the key values come last.
	 */
	public void create(LoginCertData cert) throws SQLException {

		PreparedStatement command =null;
		try{
			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1, cert.getServiceid());
			command.setString(2, cert.getUserid());
			command.setString(3, cert.getUsername());
			command.setString(4, cert.getPassword());
			command.executeUpdate();			
		}finally{
			close(command);
		}
	}
	/**
	 * Runs the query and logs its elapsed milliseconds only when trace logging is on; start stays
	 * 0 otherwise. Every row is copied into a new LoginCertData in result order, and an empty
	 * result gives a zero-length array.
	 */
	private LoginCertData[] retrieve(PreparedStatement statement,String sql)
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
		ArrayList<LoginCertData> result = new ArrayList<LoginCertData>();
		while (rs.next()) {
			LoginCertData cert = new LoginCertData();
			populate(rs, cert);
			result.add(cert);
		}
		rs.close();
		statement.close();
		return result
				.toArray(new LoginCertData[result.size()]);
	}
	
	protected void populate(ResultSet rowset, LoginCertData cert)
			throws SQLException {
			cert.setServiceid(rowset.getString("serviceid"));
			cert.setUserid(rowset.getString("userid"));
			cert.setUsername(rowset.getString("username"));
			cert.setPassword(rowset.getString("password"));
	}

}
