/*
 * Stores named text values in the CLOBPROPERTY table, keyed by id, name and type, with each value
 * held in a character large object. Writing takes two steps: insert creates the row with an
 * empty_clob() locator, then update selects that row for update and writes the text into the
 * locator through writeClob, so update expects the row to exist already. Reads either collect
 * every non-null value for an id into a name-to-text map, or fetch one value by id, name and type.
 * getClobAttribute also inserts the empty row when its query throws.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.security.dao.ClobPropertyDao;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JdbcClobPropertyDao extends JdbcDao implements ClobPropertyDao{
	
	//查询所有clob类型的property
	private static final String SQL_findByID=
		"SELECT * FROM CLOBPROPERTY WHERE ID=?";
	
	private static final String SQL_CREATE_CLOB=
		"INSERT INTO CLOBPROPERTY (ID, NAME, VALUE, TYPE) values (?,?,empty_clob(),?)";
	private static final String SQL_delete_Property=
		"delete from CLOBPROPERTY f where f.ID = ? and f.name =?";
	private static final String SQL_delete_PropertyByID=
		"delete from CLOBPROPERTY f where f.ID = ?";
	
	public JdbcClobPropertyDao() {
	}

	public Map findByPrimaryKey(String ID) throws SQLException {
		PreparedStatement command = null;
		ResultSet rowset = null;
		try{
			command=this.connection.prepareStatement(SQL_findByID);
			command.setString(1,ID);
			rowset=command.executeQuery();
			return retrieve(rowset);
		}
		finally{
			close(command,rowset);
		}	
	}
	
	/**
	 * Reads each clob fully through a 1024-char buffer into a string. Rows whose value is null are
	 * left out of the map, and a later row with the same name overwrites an earlier one.
	 */
	private Map retrieve(ResultSet rowset) throws SQLException {
	//可以存在多个，一个property
		Map result=Collections.synchronizedMap(new HashMap());
		while(rowset.next()){
			Clob clob=rowset.getClob("value");
			if (clob != null) {
				Reader clobStream = clob.getCharacterStream();			
				StringBuffer sb = new StringBuffer("");
				int nchars = 0;
				char[] buffer = new char[1024];
				try {
					while ((nchars = clobStream.read(buffer)) != -1) {
						sb.append(buffer, 0, nchars);
					}
					clobStream.close();
				} catch (IOException ex) {
	
					// The IOException is turned into an SQLException so callers handle one
					// exception type.
					throw new SQLException("Error to read from clob data!");
				}				
				result.put(rowset.getString("name"),sb.toString());
			}
		}
		return result;
	}
	
	public String getClobAttribute(String id, String name,String type) throws SQLException {
		String query = "SELECT value FROM CLOBPROPERTY WHERE ID=? and name=? and type=?";
		PreparedStatement command = null;
		try {
			/*
			 * **，利用语句在占位符处填入参数进行查询 try ***
			 */
			command =
				connection.prepareStatement(query);
			command.setString(1, id);
			command.setString(2, name);
			command.setString(3,type);
			// queryClob reads the value; if it throws SQLException the catch below creates the
			// empty row and the method returns null.
			return queryClob(command);
		}
		catch (SQLException ex) {
		//查找不到后，在数据库中插入一个空的clob字段
			try{
				close(command);
				command =
					connection.prepareStatement(SQL_CREATE_CLOB);
				command.setString(1, id);
				command.setString(2, name);
				command.setString(3,type);
				command.executeUpdate();
			}catch(SQLException ex1){
				throw new JdbcException(ex);
			}

		} finally {
			close(command);
		}
		return null;	
		
	}
	//在clob字段中插入一个空的字段，以备处理
	public void insert(String ID, String name,String type) throws SQLException{
		PreparedStatement command = null;
		try{
			command =
				connection.prepareStatement(SQL_CREATE_CLOB);
			command.setString(1, ID);
			command.setString(2, name);
			command.setString(3,type);
			command.executeUpdate();
		}
		finally{	
			close(command);
		}
		
	}
	
	public void update(String ID, String name, Object value,String type) throws SQLException {
		// The for update clause locks the selected row, and the scroll-sensitive, updatable result
		// set lets updateRow write the changed clob back.
		String query="SELECT value FROM CLOBPROPERTY t WHERE id=? and name =? and type =? for update";		
		PreparedStatement statement = null;
		ResultSet rs=null;
		try{ 
			statement = connection.prepareStatement
				(query,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_UPDATABLE);
			statement.setString(1,ID);
			statement.setString(2,name);
			statement.setString(3,type);
			rs=statement.executeQuery();
			rs.next();
			writeClob(rs.getClob(1),
					String.valueOf(value));
			rs.updateRow();
			return;
		}
		finally{
			close(statement,rs);
		}
	}
	public void delete(String ID, String name) throws SQLException {
		PreparedStatement command=null;
		try{
			command=this.connection.prepareStatement(SQL_delete_Property);
			command.setString(1,ID);
			command.setString(2,name);
			command.executeUpdate();
		}
		finally{
			close(command);
		}

	}
	/**
	 * Removes every property stored under the id, whatever its name or type.
	 */
	public void delete(String ID) throws SQLException {
		PreparedStatement command=null;
		try{
			command=this.connection.prepareStatement(SQL_delete_PropertyByID);
			command.setString(1,ID);
			command.executeUpdate();
		}
		finally{
			close(command);
		}

	}

}
