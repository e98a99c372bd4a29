/*
 * Declares storage of MembershipData rows that link a parent id to an item id. Rows are deleted by
 * pair, parent, item or pkid, and found by those keys, by item type, by proposer and type, or one
 * group at a time within index bounds. Other methods count rows under a parent (directly,
 * recursively or by status), read a user's points, update an item's parent id, find a parent id,
 * and test parent-child links. Where-clause searches come with and without paging, plus a count.
 */
package com.braravik.longcon.security.dao;

import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.data.MembershipData;

import java.sql.SQLException;

public interface MembershipDao {
	void create(MembershipData data) throws SQLException;
	int getPoint(String userid) throws SQLException;
	void delete(String parentId,String itemId) throws SQLException;
	void update(MembershipData data) throws SQLException;
	
	void deleteByParent(String parentId) throws SQLException;
	void deleteByItem(String itemId) throws SQLException;
	MembershipData findByParentAndItem(String parentId,String itemId) throws SQLException;
	
	/**
	 * 查找申请人为proposerId的公共群组
	 */
	MembershipData[] findClientGroupsByProposerAndType(String proposerId,int type) throws SQLException;
	 /*
	  findByItemAndType 根据itemType的类型查询父组的所属信息
	 */
	MembershipData[] findByItemAndType(String itemId,int itemType) throws SQLException;
	/**
	 * This overload takes only the item id, and the type filter of the one above is absent from
	 * its signature.
	 */
	MembershipData[] findByItemAndType(String itemId) throws SQLException;
	MembershipData[] findByParentAndItemtype(String parentId, int itemtype) throws SQLException;
	
	/**
	 * Bounded by from and to rather than by the page number and size that search uses.
	 */
	MembershipData[] findByGroup(String parentid,int from,int to) throws SQLException;
	
	MembershipData findByPkid(String pkid) throws SQLException;
	
	void deleteByPkid(String pkid) throws SQLException;
	
	/**
	 * Adds a common-name filter to the from-and-to bounded group listing above.
	 */
	MembershipData[] findByGroup(String parentid,String commonname,int from,int to) throws SQLException ;

	int  countByParent(String parentid)throws SQLException ;
	/**
	 * Differs from countByParent in name only by counting recursively; its signature is the same.
	 */
	int  countRecursiveByParent(String parentid)throws SQLException ;
	int  countByParentAndStatus(String parentid,String status)throws SQLException;

	void updateParentId(String parentId,String itemId) throws SQLException;
	
	String findParentGroupId(String itemId) throws SQLException;
	
	boolean isChild(String parentId,String itemId) throws SQLException;
  
	MembershipData[] search(String where, SQLParameter[] paras,
                          int pageNumber, int pageSize) throws SQLException ;
	
	/**
	 * An unpaged overload of the search above, and countResultNum takes the same where clause and
	 * parameters for totals.
	 */
	MembershipData[] search(String where,SQLParameter[] paras) throws SQLException ;
	
	long countResultNum(String where,SQLParameter[] paras) throws SQLException;
}
