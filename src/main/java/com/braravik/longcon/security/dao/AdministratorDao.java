package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;

public interface AdministratorDao extends Dao {
    void insert(String orgId, String userId, String type) throws SQLException;

    /**
     * Delete takes the same three keys as insert, including the type.
     */
    void delete(String orgId, String userId, String type) throws SQLException;

    void deleteByOrganization(String pkid) throws SQLException;
}
