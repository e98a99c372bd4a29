/*
 * Declares storage of LoginCertData: create, update, and a lookup of one record by user id and
 * service id together. Unlike most DAOs here, it does not extend Dao.
 */
package com.braravik.longcon.security.dao;

import com.braravik.longcon.security.data.LoginCertData;

import java.sql.SQLException;

public interface LoginCertDao {
  void create(LoginCertData loginCertData) throws SQLException;

  void update(LoginCertData loginCertData) throws SQLException;

  LoginCertData findByUserIdAndServiceId(String userId,String serviceId) throws SQLException;
}
