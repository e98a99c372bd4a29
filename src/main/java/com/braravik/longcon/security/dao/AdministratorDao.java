package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;

import java.sql.SQLException;

public interface AdministratorDao extends Dao {
    void insert(String userId, String orgId, String assignerId) throws SQLException;

    /**
     * Delete takes the same three keys as insert, including the assigner.
     */
    void delete(String userId, String orgId, String assignerId) throws SQLException;

    void deleteByOrganization(String pkid) throws SQLException;
}
