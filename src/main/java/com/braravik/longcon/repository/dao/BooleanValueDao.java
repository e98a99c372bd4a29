package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.JdbcDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is data access object to manipulate data of LongCon repository in
 * table BOOLEAN_VALUE.
 */
public class BooleanValueDao extends JdbcDao {
    private static final String SQL_SELECT =  
        "select VALUE from BOOLEAN_VALUE where NODE_ID=? and PROPERTY_ID=? order by VINDEX";

    private static final String SQL_INSERT =  
        "insert into BOOLEAN_VALUE (NODE_ID, PROPERTY_ID, VALUE, VINDEX) VALUES (?,?,?,?)";
    
    /**
     * Matches every VINDEX of the property, so it removes the whole array rather than one element.
     */
    private static final String SQL_DELETE_BY_ContentAndProperty =
        "delete from BOOLEAN_VALUE where NODE_ID=? and PROPERTY_ID=?";

    /**
     * Removes the boolean values of all properties of the node at once.
     */
    private static final String SQL_DELETE_BY_Content =
        "delete from BOOLEAN_VALUE where NODE_ID=?";    
    
    /**
     * Load a property's boolean value array by the content identifier and the 
     * property identifier of the value.
     * 
     * @param contentID the content identifier of the property
     * @param property the property identifier of the value
     * @return the boolean value array
     * @throws SQLException if SQL error happen
     */
	public boolean[] load(String contentID, String property) throws java.sql.SQLException {
		// Declared outside the try so finally can close it; it is still null if prepareStatement
		// throws.
		PreparedStatement command = null;
		try {
		    command = connection.prepareStatement(SQL_SELECT);
		    command.setString(1, contentID);
		    command.setString(2, property);
			// The array is built before the finally block closes the statement, so every row is
			// read while the statement is still open.
			return queryBooleanArray(command);
		} finally {
		  close(command);
		}
	}

	/**
	 * Insert a boolean value of the property of the content.
	 * 
	 * @param contentID the content identifier of the property
	 * @param property the property identifier of the value
	 * @param index the index of the value in a value array
	 * @param value the boolean value
	 * @throws SQLException if SQL error happen
	 */
	public void insert(String contentID, String property, int index, boolean value)
	    throws SQLException {
		PreparedStatement command = null;
		try {
		    command = connection.prepareStatement(SQL_INSERT);
			command.setString(1, contentID);
			command.setString(2, property);
			// Parameter 3 is VALUE and 4 is VINDEX, following the column list in SQL_INSERT rather
			// than the argument order of this method.
			command.setBoolean(3, value);
			command.setInt(4, index);
			command.executeUpdate();
		} finally {
			close(command);
		}
	}

	/**
	 * Delete a boolean value array of a property by content identifier and 
	 * property identifier.
	 * 
	 * @param contentID the content identifier of the property
	 * @param property the property identifier of the value
	 * @throws SQLException if SQL error happen
	 */
	public void delete(String contentID, String property) throws java.sql.SQLException {
		PreparedStatement command = null;
        try {
            command = connection.prepareStatement(SQL_DELETE_BY_ContentAndProperty);
            command.setString(1, contentID);
            command.setString(2, property);
            command.executeUpdate();
        } finally {
            close(command);
        }
	}

	/**
	 * Delete a boolean value array of a property by the content identifier.
	 * 
	 * @param contentID the content identifier of the property
	 * @throws SQLException if SQL error happen
	 */
	public void delete(String contentID) throws java.sql.SQLException {
		PreparedStatement command = null;
		try{
		  command = connection.prepareStatement(SQL_DELETE_BY_Content);
		  command.setString(1, contentID);
		  command.executeUpdate();
		} finally {
		  close(command);
		}
	}
}
