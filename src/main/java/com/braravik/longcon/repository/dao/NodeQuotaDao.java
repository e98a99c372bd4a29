package com.braravik.longcon.repository.dao;

import com.braravik.common.dao.Dao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.data.NodeQuotaData;
import com.braravik.longcon.security.data.PrincipalTypeData;

import java.sql.SQLException;

/**
 * <p>Title: NodeQuotaDao</p>
 *
 * <p>Description: Node配额Dao</p>
 */
public interface NodeQuotaDao extends Dao {

	/**
	 * 创建（处理一条记录）
	 * @param nodeQuotaData NodeQuotaData数据信息
	 * @throws SQLException
	 */
	public void insert(NodeQuotaData nodeQuotaData) throws SQLException;






	/**
	 * 按照两个参数(处理一条记录)
	 * @param id String
	 * @param principalID String
	 * @throws SQLException
	 */
	public void delete(String id, String principalID) throws SQLException;

	/**
	 * 按照两个参数(处理一条记录)
	 * @param id String
	 * @param principalID String
	 * @return int
	 * @throws SQLException
	 */
	public int findQuota(String id, String principalID) throws SQLException;

	 /**
	   * 按照两个参数(处理一条记录)
	   * @param id String
	 * @param principalID String
	   * @return String
	   * @throws SQLException
	   */
	  public String findUnit(String id, String principalID) throws SQLException;

	/**
	   * 按照定义id，得到所有主体(处理多条记录)
	   * @param id String
	   * @throws SQLException
	   */
	  public PrincipalTypeData[] findPrincsByNode(String id) throws SQLException;

	  /**
	   * 修改quota或者quotaUnit
	   * @param nodeQuotaData NodeQuotaData
	   * @throws SQLException
	   */
	  public void updateUnitOrQuota(NodeQuotaData nodeQuotaData) throws
	      SQLException;


	  /**
	   * 按照具体主体查找(处理一条记录)
	   * @param principalID String
	   * @param id String
	   * @throws SQLException
	   * @return NodeQuotaData
	   */
	  public NodeQuotaData findByPrincipal(java.lang.String principalID, java.lang.String
                           id) throws SQLException;

	  /**
	   * 按照id,查找定义在此项的配额
	   * @param id String
	   * @throws SQLException
	   * @return NodeQuotaData
	   */
	  public NodeQuotaData needQuotaLimit(String id) throws SQLException;


	/**
	 * search
	 * @param where String
	 * @param aparas SQLParameter[]
	 * @param offset int
	 * @param count int
	 * @return NodeQuotaData[]
	 * @throws SQLException
	 */
	public NodeQuotaData[] search(String where, SQLParameter[] aparas, int offset,
			  int count) throws SQLException;

	/**
	 * Same where and aparas contract as the paged search, but with no offset or count, so every
	 * matching quota record comes back in one array. On a large table this can return far more
	 * rows than a page. Use the paged overload with countResultNum when the caller only shows part
	 * of the result.
	 */
	public NodeQuotaData[] search(String where, SQLParameter[] aparas) throws SQLException;

	 /**
   * countResultNum
   * @param where String
   * @param aparas SQLParameter[]
   * @return long
   * @throws SQLException
   */
  public long countResultNum(String where, SQLParameter[] aparas) throws
      SQLException;



  /**
	 * 按照定义分类找配额列表
	 *
	 */
	public NodeQuotaData[] findByCategory(String typeName) throws SQLException;
}
