/*
 * Stores named string properties against an owner ID in the STRINGPROPERTY table, one row per (ID,
 * NAME) pair. Reads return either every name-to-value pair for an ID or a single value. Inserts
 * and updates are separate calls, so the caller decides which one applies, and deletes remove
 * either one property or every property of an ID.
 */
package com.braravik.longcon.security.dao.jdbc;

import com.braravik.common.dao.JdbcDao;
import com.braravik.longcon.security.dao.StringPropertyDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JdbcStringPropertyDao extends JdbcDao implements StringPropertyDao {
  private static final String SQL_findByID = "SELECT * FROM STRINGPROPERTY WHERE ID=?";
  private static final String SQL_findValueByIDAndName = "SELECT VALUE FROM STRINGPROPERTY WHERE ID=? and NAME=?";
  private static final String SQL_insert_StringProperty = "INSERT INTO STRINGPROPERTY (ID, NAME, VALUE, TYPE) values (?,?,?,?)";
  private static final String SQL_update_StringProperty = "update STRINGPROPERTY t set t.value =? where t.ID =? and t.name =?" ;
  private static final String SQL_delete_UserProperty = "delete from STRINGPROPERTY f where f.ID = ? and f.name =?";
  private static final String SQL_delete_UserPropertyByID = "delete from STRINGPROPERTY f where f.ID = ?";

  /**
   * Returns every property of ID as a name-to-value map, or an empty map when ID has none; the
   * rows come from a cached row set, so the map is complete before the statement is closed.
   */
  public Map findByPrimaryKey(String ID) throws SQLException {
    PreparedStatement command = null;
    try {
      command = connection.prepareStatement(SQL_findByID);
      command.setString(1, ID);
      ResultSet rowset = createCacheRowSet(command);
      return retrieve(rowset);
    } finally {
      close(command);
    }
  }
  
  /**
   * 根据id和属性名查找属性值
   * 
   * @param id
   * @param name
   * @return String
   * @throws SQLException
   */
  public String findValueByPrimaryKey(String id, String name)
      throws SQLException {
    PreparedStatement command = null;
    try {
      command = connection.prepareStatement(SQL_findValueByIDAndName);
      command.setString(1, id);
      command.setString(2, name);
      return queryString(command);
    } finally {
      close(command);
    }
  }
  
  private Map retrieve(ResultSet rowset) throws SQLException{
    // The map is synchronized. If two rows share a name, the row read later overwrites the earlier
    // value.
    Map result = Collections.synchronizedMap(new HashMap());
    while ( rowset.next() ) {
      result.put(
        rowset.getString("name"),
        rowset.getString("value")
      );
    }
    return result;
  }
  
  /**
   * 只插入，不更新
   * 
   * @param ID
   * @param name
   * @param value
   * @param type
   * @throws SQLException
   */
  public void insert(String ID, String name,String value, String type) throws SQLException {
    PreparedStatement command = null;

    try {
      command = connection.prepareStatement(SQL_insert_StringProperty);
      command.setString(1, ID);
      command.setString(2, name);
      command.setString(3, value);
      command.setString(4, type);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }
  
  /**
   * Changes only VALUE of the row matching ID and name; the type argument is never used, and a
   * missing row is not created.
   */
  public void update(String ID, String name,String value, String type) throws SQLException
  {
      PreparedStatement command = null;
      try {
          command = connection.prepareStatement(SQL_update_StringProperty);
          command.setString(1, value);
          command.setString(2, ID);
          command.setString(3, name);
          command.executeUpdate();
      }
      finally {
          close(command);
      }
  }

  /**
   * Removes the single property name from ID.
   */
  public void delete(String ID, String name) throws SQLException {
    PreparedStatement command = null;
    try {
      command = connection.prepareStatement(SQL_delete_UserProperty);
      command.setString(1, ID);
      command.setString(2, name);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }

  /**
   * Removes every property stored for ID.
   */
  public void delete(String ID) throws SQLException {
    PreparedStatement command = null;
    try {
      command = connection.prepareStatement(SQL_delete_UserPropertyByID);
      command.setString(1, ID);
      command.executeUpdate();
    } finally {
      close(command);
    }
  }
}
