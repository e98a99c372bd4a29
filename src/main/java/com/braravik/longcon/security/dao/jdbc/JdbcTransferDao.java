/*
 * Reads and writes rows of the TRANSFER table on the connection inherited from JdbcDao, and maps
 * each row to a TransferData. Single-row writes and the account-based aggregate queries bind their
 * parameters by position and close the statement in a finally block. List queries go through
 * retrieve, which runs the statement and fills one TransferData per row through populate. Paged
 * variants wrap a base query with toRangeQuery and append two integer bounds after the caller's
 * own parameters.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.dao.TransferDao;
import com.braravik.longcon.security.data.TransferData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcTransferDao extends JdbcDao implements TransferDao{
	private static final Log log = LogFactory.getLog(JdbcTransferDao.class);
	private static final String SQL_CREATE="insert into TRANSFER (MEMBERSHIP_ID, ITEM_NAME, ITEM_CODE, POINTS, STATE, TRANSFER_DATE, PKID, PAY_TYPE)  VALUES (?, ?, ?, ?, ?, ?, ?, ?)";	

	private static final String SQL_UPDATE="update TRANSFER set  ITEM_NAME = ?, POINTS = ?, STATE = ? ,PAY_TYPE =? where PKID =?";
	private static final String SQL_GET_PayedPoints="select sum(t.points) from transfer t where t.membership_id = ? and t.item_code =? ";
	private static final String SQL_FIND_BYAccountID = "select * from transfer t where t.membership_id = ?";
	private static final String SQL_sumPoints_BYAccountID = "select sum(t.POINTS) from transfer t where t.membership_id = ? and t.state ='1'";
	private static final String SQL_count_BYAccountID = "select count(*) from transfer t where t.membership_id = ?";
	
	/**
	 * Fills in PKID from getNextID when it is absent and writes it back into data, so the caller
	 * holds the key of the new row. The eight placeholders must stay in the same order as the
	 * columns named in SQL_CREATE.
	 */
	public void insert(TransferData data) throws SQLException{
		PreparedStatement command = null;
		try{
			if (data.getPkid() == null){				
				data.setPkid(String.valueOf(getNextID()));
			}		
			command = connection.prepareStatement(SQL_CREATE);
			command.setString(1, data.getMembershipID());
			command.setString(2, data.getItemName());
			command.setString(3, data.getItemCode());
			command.setInt(4, data.getPoints());
			command.setInt(5, data.getState());
			command.setTimestamp(6,toTimestame(data.getTransferDate()));
			command.setString(7,data.getPkid());
			command.setInt(8, data.getPay_type());
			command.executeUpdate();
		}finally{
			close(command);
		}
	}
	/**
	 * Rewrites item name, points, state and pay type of the row whose PKID matches. Membership,
	 * item code and transfer date keep their stored values. A PKID with no matching row updates
	 * nothing and raises no error.
	 */
	public void update(TransferData data) throws SQLException{
		PreparedStatement command = null;
		try{
			command = connection.prepareStatement(SQL_UPDATE);		
			command.setString(1, data.getItemName());
			command.setInt(2, data.getPoints());
			command.setInt(3, data.getState());
			command.setInt(4, data.getPay_type());
			command.setString(5, data.getPkid());
			command.executeUpdate();
		}finally{
			close(command);
		}
	}
	/**
	 * Sums points over every transfer of one member for one item code, whatever the state. This
	 * differs from getTransferPointsByAccountID, which adds up only rows in state '1'.
	 */
	public int getPayedPoints(String accountID,String itemCode) throws SQLException{
		PreparedStatement command = null;

		try{
			command = connection.prepareStatement(SQL_GET_PayedPoints);
			command.setString(1, accountID);
			command.setString(2, itemCode);
			return queryInt(command);

		}finally{
			close(command);
		}
	}
	
	public TransferData[] getTransferByAccountID(String accountID) throws SQLException {
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_FIND_BYAccountID);
			command.setString(1, accountID);
			return retrieve(command,SQL_FIND_BYAccountID);
		} finally {
			close(command);
		}		
	}

	/**
	 * Binds position+pagesize and then position after the account ID, filling the two extra
	 * placeholders of the range query. For example, position 20 with pagesize 10 binds 30 and then
	 * 20.
	 */
	public TransferData[] getTransferByAccountID(String accountID,int position, int pagesize) throws SQLException {
		
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(toRangeQuery(SQL_FIND_BYAccountID));
			command.setString(1, accountID);
			command.setInt(2, position+pagesize);
			command.setInt(3, position);
			return retrieve(command,toRangeQuery(SQL_FIND_BYAccountID));
		} finally {
			close(command);
		}		
	}

	/**
	 * Only rows whose STATE is '1' are added up; the count method below counts rows in every
	 * state.
	 */
	public int getTransferPointsByAccountID(String accountID) throws SQLException {
		PreparedStatement command = null;
		try{
			command = connection.prepareStatement(SQL_sumPoints_BYAccountID);
			command.setString(1, accountID);
			return queryInt(command);
		}finally{
			close(command);
		}		
		
	}
	public int getTransferCountByAccountID(String accountID) throws SQLException{
		PreparedStatement command = null;
		try {
			command = connection.prepareStatement(SQL_count_BYAccountID);
			command.setString(1, accountID);		
			return queryInt(command);
		} finally {
			close(command);
		}		
	}

	/**
	 * Runs the query and times it only when trace logging is on, then builds one TransferData per
	 * row. With no rows it returns an empty array, never null. It closes both the result set and
	 * the statement before returning.
	 */
	private TransferData[] retrieve(PreparedStatement statement, String sql) throws SQLException{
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
			TransferData transfer = new TransferData();
			populate(rs,transfer);
			result.add(transfer);
		}
		rs.close();
		statement.close();
		return (TransferData[])result.toArray(new TransferData[result.size()]);  
	}

	/**
	 * The column names here must match the TRANSFER columns that insert writes. TRANSFER_DATE is
	 * read back as a Timestamp.
	 */
	protected void populate(ResultSet rs,TransferData data) throws SQLException{ 
		data.setMembershipID(rs.getString("MEMBERSHIP_ID"));
		data.setItemName(rs.getString("ITEM_NAME"));
		data.setItemCode(rs.getString("ITEM_CODE"));
		data.setPoints(rs.getInt("POINTS"));		
		data.setState(rs.getInt("STATE"));
		data.setTransferDate(rs.getTimestamp("TRANSFER_DATE"));
		data.setPkid(rs.getString("PKID"));
		data.setPay_type(rs.getInt("PAY_TYPE"));
	}

	
	/**
	 * Appends two INTEGER parameters after the caller's: fromIndex+number, then fromIndex, to
	 * match the extra placeholders of toRangeQuery. For example, fromIndex 0 and number 15 append
	 * 15 and 0. With a null parameters array, only those two values are bound.
	 */
	public TransferData[] search(String query,SQLParameter[] parameters,int fromIndex,int number) throws SQLException{
		String sql = toRangeQuery(query);
		PreparedStatement statement = null;
		try{
			List<SQLParameter> all = new ArrayList<SQLParameter>();
			if(parameters!=null)
				Collections.addAll(all,parameters);
			all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex+number)));			
			all.add(new SQLParameter(Types.INTEGER,new Integer(fromIndex)));
			if (log.isDebugEnabled()){
			}
			statement = createStatement(sql,all.toArray(new SQLParameter[all.size()]));
			return retrieve(statement,sql);
		}finally{
			close(statement);
		}
	}
	
	/**
	 * Binds each parameter's value with setObject at positions counted from 1, in array order; the
	 * SQLParameter type is not passed to the driver. A SQLException is rethrown as the unchecked
	 * JdbcException.
	 */
	private PreparedStatement createStatement(String sql,SQLParameter[] parameters){
		PreparedStatement command = null;
		try{
			command = connection.prepareStatement(sql);
			if (parameters!=null && parameters.length>0){
				for (int i=0;i<parameters.length;i++){
					command.setObject(i+1,parameters[i].getValue());
				}
			}
		}catch(SQLException ex){
			throw new JdbcException(ex);
		}
		return command;
	}	
	/**
	 * Expects a query that returns a single numeric value and reads it through queryLong. The
	 * statement is closed even when the query fails.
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
	
}
