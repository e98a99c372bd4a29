/*
 * Declares persistence of GroupData: create, update and delete by pkid, with single lookups by
 * key, by organization root and type, and by parent within an organization. Array lookups cover
 * organization, member user, direct or recursive parent, service id, name and root groups. Two
 * paged queries each have a matching count method that takes the same filters, so a caller can get
 * the total rows for paging.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.data.GroupData;

import java.sql.SQLException;

public interface GroupDao extends Dao {
  void create(GroupData group) throws SQLException;

  void update(GroupData group) throws SQLException;


  void delete(String pkid) throws SQLException;

  GroupData findByPrimaryKey(String pkid) throws SQLException;

  /**
   * Takes a type as well as the organization id, so one organization can have more than one root,
   * told apart by type.
   */
  GroupData findRootByOrgId(String orgid, String type) throws SQLException;

  GroupData[] findByOrganization(String orgid) throws SQLException;

  GroupData[] findByMembership(String userid) throws SQLException;

  GroupData[] findByParent(String parentId) throws SQLException;

  GroupData[] findByParentRecursive(String parentId) throws SQLException;

  GroupData[] findByServiceId(String serviceId) throws SQLException;

  GroupData[] findByName(String name) throws SQLException;


  /**
   * Takes four filters plus a page number and size, and countAvailableGroup takes the same four
   * filters without paging.
   */
  GroupData[] findAvailableGroup(String serName, String serDescription, String itemId, String orgId, int pageNumber, int pageSize) throws SQLException;

  long countAvailableGroup(String serName, String serDescription, String itemId, String orgId) throws SQLException;

  /**
   * The caller supplies the where clause and its SQLParameter values, and countResultNum below
   * gives the total for that same clause.
   */
  GroupData[] search(String where, SQLParameter[] paras, int pageNumber, int pageSize) throws SQLException;

  long countResultNum(String where, SQLParameter[] paras) throws SQLException;

  GroupData[] findRootGroups(String orgId) throws SQLException;

  GroupData findByParentAndOrg(String parentId, String organizationId) throws SQLException;
}
