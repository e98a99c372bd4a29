/*
 * Declares storage of named, typed properties of an entry. A single value is read by entry, name
 * and ptype, and all values for a key are read as a Map. Rows are deleted by entry and name or by
 * key. insert takes no value, and only update carries one.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;
import java.util.Map;

public interface ClobPropertyDao extends Dao {

    String getClobAttribute(String entryId, String name, String ptype) throws SQLException;

    Map findByPrimaryKey(String pkid) throws SQLException;

    void delete(String entryId, String name) throws SQLException;

    void delete(String pkid) throws SQLException;

    void insert(String entryId, String name, String ptype) throws SQLException;

    void update(String entryId, String name, Object value, String ptype) throws SQLException;
}
