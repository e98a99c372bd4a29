/*
 * Declares persistence of OrganizationData: create, update and delete by id, plus deleteGroup by
 * parent id, and lookups by key, admin user, member user or common name. Paged where-clause search
 * comes with a count, a listing of years as strings, and statistics queries that return ReportData
 * rows, a two-dimensional Map, or a Map of counts per industry.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.ReportData;
import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.data.OrganizationData;

import java.sql.SQLException;
import java.util.Map;

public interface OrganizationDao extends Dao {
	void create(OrganizationData data) throws SQLException;
	void delete(String id) throws SQLException;
	void deleteGroup(String parentId) throws SQLException;
	void update(OrganizationData data) throws SQLException;
	OrganizationData findByPrimaryKey(String pkid) throws SQLException;
	OrganizationData[] findByAdmin(String userId) throws SQLException;
	OrganizationData[] findByMember(String userId) throws SQLException;
	String[] enumerateAllYear() throws SQLException;
	

	OrganizationData[] findByCommonname(String commonname) throws SQLException;
  /**
   * Paged by page number and size, and countResultNum below takes the same where clause and
   * parameters.
   */
  OrganizationData[] search(String where, SQLParameter[] paras,
                            int pageNumber, int pageSize) throws SQLException ;
	long countResultNum(String where, SQLParameter[] paras) throws SQLException;

    /**
     * Takes a full SQL string with its parameters rather than a where clause, so the caller shapes
     * the whole statement.
     */
    ReportData[] stat(String sql, SQLParameter[] paras) throws SQLException;
    Map statTwoDimension(String sql, SQLParameter[] paras) throws SQLException;

    Map countByIndustry() throws SQLException;
}
