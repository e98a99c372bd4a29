/*
 * Declares persistence of UserData: create, delete, and updates of a single attribute or of the
 * password. Single lookups go by key, username, or username together with password, email, or
 * question and answer. There are also paged where-clause search with a count, admin and member
 * lookups by organization or group, a two-axis statistics Map, a total count, and paged listing.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.data.UserData;

import java.sql.SQLException;
import java.util.Map;

public interface UserDao extends Dao {

    void delete(String pkid) throws SQLException;

    void create(UserData vo) throws SQLException;

    /**
     * The value is an Object, so one method updates any named attribute whatever its type.
     */
    void updateAttribute(String pkid, String pname, Object obj) throws SQLException;

    void updatePassword(String pkid, String newPass) throws SQLException;

    UserData findByPrimaryKey(String pkid) throws SQLException;

    /**
     * Returns one record for the given username and password pair.
     */
    UserData findByUsernameAndPassword(String username, String password) throws SQLException;

    UserData findByUsernameAndEmail(String username, String email) throws SQLException;

    /**
     * Takes the username first, then the question and the answer.
     */
    UserData findByPwdQuestionAndPwdAnswer(String username, String pwdQuestion,
                                           String pwdAnswer) throws SQLException;

    UserData findByUsername(String username) throws SQLException;

    UserData[] search(String where, SQLParameter[] paras,
                      int pageNumber, int pageSize) throws SQLException;

    long countResultNum(String where, SQLParameter[] paras) throws SQLException;

    /**
     * Takes a type with the organization id, so admins of an organization can be told apart by
     * type.
     */
    UserData[] findAdminByOrg(String orgId, String type) throws SQLException;

    UserData[] findOrganizationMember(String orgId) throws SQLException;

    UserData[] findGroupMember(String parentGid) throws SQLException;

    /**
     * Runs caller-given SQL and builds a Map from the named X, Y and value columns of its result.
     */
    Map statUser2Map(String sql, SQLParameter[] paras, String columnX, String columnY, String columnValue) throws SQLException;

    int count() throws SQLException;

    /**
     * Pages by number and size with no filter, and count() gives the total users for this paging.
     */
    UserData[] findByRange(int pageNumber, int pageSize) throws SQLException;
}
