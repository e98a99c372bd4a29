/*
 * Declares storage of string properties keyed by pkid and property name, each with a value and
 * ptype. Reads return all properties for a key as a Map or a single value, deletes remove one
 * property or all of them, and there are insert and update.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;
import java.util.Map;

public interface StringPropertyDao extends Dao {
	Map findByPrimaryKey(String pkid) throws SQLException;
	String findValueByPrimaryKey(String pkid,String pname) throws SQLException;
	void delete(String pkid,String pname) throws SQLException;
	void delete(String pkid) throws SQLException;
	void insert(String pkid,String pname,String pvalue,String ptype) throws SQLException;
	void update(String pkid,String pname,String pvalue,String ptype) throws SQLException;
}
