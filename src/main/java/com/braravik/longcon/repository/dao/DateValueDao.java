/*
 * Reads, writes and deletes the date values of node properties in DATE_VALUE, one row per value
 * position held in VINDEX. Every method prepares its own statement on the inherited connection and
 * closes it in a finally block, so nothing stays open between calls and a failed execute still
 * releases the statement.
 */
package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class DateValueDao extends JdbcDao {

	private static final String SQL_SELECT="select VALUE from DATE_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

	private static final String SQL_INSERT="insert into DATE_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";

	private static final String SQL_DELETE_BY_ContentAndProperty="delete from DATE_VALUE where NODE_ID=? and PROPERTY_ID=?";

	private static final String SQL_DELETE_BY_Content="delete from DATE_VALUE where NODE_ID=?";
	
	private static final String SQL_test="select * from date_value t where to_date(t.value)>=? and to_date(t.value)<=?";;

	/**
	 * The array follows VINDEX.
	 */
	public Date[] load(String contentID,String property) throws SQLException{
		PreparedStatement command=null;
		try{
			command = this.connection.prepareStatement(SQL_SELECT);
			command.setString(1,contentID);
			command.setString(2, property);
			return this.queryDateArray(command);
		}finally{
			     close(command);
		}
	}

	/**
	 * Adds one row at the given position without touching existing rows, so replacing a property's
	 * values takes delete(contentID, property) followed by one insert per index.
	 */
	public void insert(String contentID, String property,int index, Date value) throws SQLException{
		PreparedStatement command= null;
		try{
			command = this.connection.prepareStatement(SQL_INSERT);
			command.setString(1, contentID);
			command.setString(2, property);
			command.setTimestamp(3, this.toTimestame(value));
			command.setInt(4, index);
			command.executeUpdate();
		}finally{
			   close(command);
		}
	}

	public void delete(String contentID, String property) throws SQLException{
		PreparedStatement command= null;
		try{
			command = this.connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
			command.setString(1, contentID);
			command.setString(2, property);
			command.executeUpdate();
		}finally{
			   close(command);
		}
	}

	/**
	 * Removes the date rows of every property of the node in one statement.
	 */
	public void delete(String contentID) throws SQLException{
		PreparedStatement command= null;
		try{
			command = this.connection.prepareStatement(SQL_DELETE_BY_Content);
			command.setString(1, contentID);
			command.executeUpdate();
		}finally{
			   close(command);
		}
	}
	
	/**
	 * Returns, through queryStringArray, the rows whose VALUE converted by to_date falls between
	 * from and to, with both bounds inclusive and bound as SQL dates via toSQLDate.
	 */
	public String[] test (Date from,Date to) throws SQLException{
		PreparedStatement command=null;
		try{
			command = this.connection.prepareStatement(SQL_test);
			command.setDate(1, this.toSQLDate(from));
			command.setDate(2, this.toSQLDate(to));
			return this.queryStringArray(command);
		}finally{
			     close(command);
		}
	}

}
