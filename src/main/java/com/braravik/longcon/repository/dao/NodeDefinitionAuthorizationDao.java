package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.SQLException;

/**
 * <p>Title: NodeDefinitionAuthorizationDao </p>
 *
 * <p>Description: 接口Dao(节点站点授权)</p>
 *
 */
public interface NodeDefinitionAuthorizationDao extends Dao {
  /**
   * 创建（处理一条记录）
   * @param nodeDefAuthorData NodeDefinitionAuthorizationData数据信息
   * @throws SQLException
   */
  public void create(NodeDefinitionAuthorizationData nodeDefAuthorData) throws
      SQLException;

  /**
   * 修改（处理一条记录）
   * @param nodeDefAuthorData NodeDefinitionAuthorizationData数据信息
   * @throws SQLException
   */
  public void update(NodeDefinitionAuthorizationData nodeDefAuthorData) throws
      SQLException;

  /**
   * 删除（处理一条记录）
   * @param nodeDefAuthorData NodeDefinitionAuthorizationData数据信息
   * @throws SQLException
   */
  public void delete(NodeDefinitionAuthorizationData nodeDefAuthorData) throws
      SQLException;

  /**
   * 按照id删除(处理多条记录)
   * @param id String
   * @throws SQLException
   */
  public void deleteByNode(java.lang.String id) throws SQLException;
  /**
   * 按照上述两个参数删除(处理多条记录)
   * @param id String
   * @param action String
   * @throws SQLException
   */
  public void deleteByNodeAndAction(java.lang.String id, java.lang.String action) throws
      SQLException;

  /**
   * 按照上述三个参数(处理一条记录)
   * @param id String
   * @param action String
   * @param principalID String
   * @return NodeDefinitionAuthorizationData
   * @throws SQLException
   */
  public NodeDefinitionAuthorizationData findAuthorizationByPrincipal(java.lang.String id,
      java.lang.String action, java.lang.String principalID) throws SQLException;

  /**
   * 按照参数principalID(处理多条记录)
   * @param principalID String
   * @throws SQLException
   * @return NodeDefinitionAuthorizationData[]
   */
  public NodeDefinitionAuthorizationData[] findByPrincipal(java.lang.String
      principalID) throws SQLException;

  /**
   * 按照上述两个参数(处理多条记录)
   * @param id String
   * @param action String
   * @throws SQLException
   * @return NodeDefinitionAuthorizationData[]
   */
  public NodeDefinitionAuthorizationData[] findPrincipalByAuthorization(java.
      lang.String id, java.lang.String action) throws SQLException;

  /**
   * 按照参数id(处理多条记录)
   * @param id String
   * @throws SQLException
   * @return NodeDefinitionAuthorizationData[]
   */
  public NodeDefinitionAuthorizationData[] findByNode(java.lang.String id) throws
      SQLException;

  /**
 * 按照参数id,返回此id下的所有的主体类型(处理多条记录)
 * @param id String
 * @return PrincipalTypeData[]
 * @throws SQLException
 */
public PrincipalTypeData[] findPrincsByNode(String id) throws SQLException;

/**
   * 按照参数id,返回此id下的所有的主体类型(处理多条记录)(此主体必须是可读的)
   * @param id String
   * @return PrincipalTypeData[]
   * @throws SQLException
   */
  public PrincipalTypeData[] findReadPrincsByNode(String id) throws
      SQLException;

  /**
   * 按照参数id和主体,得到所有的安全操作项(处理多条记录)
   * @param id String
   * @param principalID String
   * @return String[]
   * @throws SQLException
   */
  public String[] findActions(String id, String principalID) throws
      SQLException;

  /**
   * 按照参数id和主体,清除此主体的所有操作(处理多条记录)
   * @param id String
   * @param principalID String
   * @throws SQLException
   */
  public void clearActions(String id, String principalID) throws
      SQLException;

  /**
   * 按照主体id,安全操作项（具体操作）查到所有的节点(处理多条记录)
   * @param principalID String
   * @param action String
   * @return NodeDefinitionAuthorizationData[]
   * @throws SQLException
   */
  public NodeDefinitionAuthorizationData[] findByPrincipalAndAction(java.lang
      .String principalID, java.lang.String action) throws SQLException;

  /**
   * Replaces the principal recorded under the given id with newPrincipalID. typeString is passed
   * through as given. Database failures surface as SQLException.
   */
  public void updataPrincipal(String id, String typeString,
                              String newPrincipalID) throws
      SQLException;


  /**
   * Paged search. where is a condition fragment and aparas supply its values, so the two must
   * match in number and order. offset and count select the page.
   */
  public NodeDefinitionAuthorizationData[] search(String where,
      SQLParameter[] aparas, int offset, int count) throws
      SQLException;


  /**
   * Takes the same where and aparas as search but ignores paging, so a caller can show the total
   * alongside one page. The result is a long.
   */
  public long countResultNum(String where,
                             SQLParameter[] aparas) throws
      SQLException;

}
