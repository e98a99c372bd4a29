/*
 * Builds a group search by collecting SQL clauses and bound parameters, then hands the finished
 * select and count statements to GroupIteratorImpl. Each filter method appends one AND clause to
 * the where buffer and adds its parameters in the order of its placeholders, while addSort grows
 * the ORDER BY buffer. groups() joins the fixed prefix, table, where and order text into strings,
 * so later filter calls don't change an iterator it already returned.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.GroupCollection;
import com.braravik.longcon.security.GroupIterator;
import com.braravik.longcon.security.ext.PassportContext;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: GroupImpl Collection Iterator</p>
 * <p>Description: group的 collection iterator</p>
 */

public class GroupCollectionImpl implements GroupCollection {

  /**
   * Parameters in placeholder order; each filter adds its values right after appending its clause,
   * keeping the list aligned with the where buffer.
   */
  private List<SQLParameter> pars;
  private StringBuffer table;
  private StringBuffer where;
  private StringBuffer orderBy;
  private PassportContext provider;
  private Repository repository;
  /**
   * Both prefixes alias the table as o, which every filter clause refers to.
   */
  private String findInit = "SELECT o.* FROM groups o ";
  private String countInit = "SELECT COUNT(o.id) FROM groups o  ";

  /**
   * 创建GroupImpl Collection Iterator
   *
   * @param provider Passport provider
   */

  public GroupCollectionImpl(PassportContext provider, Repository repository) {

    this.where = new StringBuffer("");
    this.table = new StringBuffer("");
    this.pars = new ArrayList<SQLParameter>();
    this.orderBy = new StringBuffer("");
    this.provider = provider;
    this.repository = repository;
  }

  /**
   * 加入查询GroupImpl的关键字（在id和name里）
   *
   * @param keyword 查询关键字
   */
  public void addKeyword(String keyword) {
    if (keyword == null || keyword.trim().equals("")) {
      return;
    }
    // For keyword " ab " the trimmed value binds as "%ab%" twice, once for each placeholder.
    this.where.append(" and (o.name like ? or o.id like ?) ");
    this.pars.add(new SQLParameter(Types.VARCHAR, "%" + keyword.trim() + "%"));
    this.pars.add(new SQLParameter(Types.VARCHAR, "%" + keyword.trim() + "%"));
  }

  /**
   * 根据群组创建时产生结果的升降序排列
   *
   * @param asc 升序为true，降序为false
   */
  public void orderByCreateTime(boolean asc) {
    addSort("o.createtime", asc);
  }

  /**
   * 添加排序列
   *
   * @param attribute 设定排序字段
   * @param asc       升降序
   */

  public void addSort(String attribute, boolean asc) {
    if (attribute == null || attribute.equals("")) {
      return;
    }
    // The first sort writes " ORDER BY " and later ones a comma, so orderByCreateTime(false) then
    // addSort("o.name", true) gives " ORDER BY o.createtime desc, o.name asc".
    if (this.orderBy.length() == 0) {
      this.orderBy.append(" ORDER BY ");
    } else {
      this.orderBy.append(", ");
    }
    this.orderBy.append(attribute);
    this.orderBy.append(" ");

    if (asc) {
      orderBy.append("asc");

    } else {
      orderBy.append("desc");
    }
  }

  /**
   * @see GroupCollection#groups()
   */
  public GroupIterator groups() {
    StringBuffer query = new StringBuffer(this.findInit);
    query.append(this.table);
    // "1=1" lets every appended clause begin with "and"; with no filters all groups match.
    query.append(" WHERE 1=1 ");
    query.append(this.where);
    query.append(this.orderBy);

    // The count statement reuses the same where text but no ORDER BY, so it binds the same
    // parameter array.
    StringBuffer count = new StringBuffer(this.countInit);
    count.append(this.table);
    count.append(" WHERE 1=1 ");
    count.append(this.where);

    SQLParameter[] parameters = this.pars.toArray(new SQLParameter[this.pars.size()]);
    return new GroupIteratorImpl(this.provider, this.repository, parameters, query.toString(),
            count.toString());
  }

  /* (non-Javadoc)
   * @see com.braravik.longcon.security.GroupCollection#filterByOrgName(java.lang.String)
   */
  @Override
  public void filterByOrgName(String orgName) {
    if (orgName == null || orgName.trim().equals("")) {
      return;
    }
    // Binds one wildcard parameter matched against stored values of the org-enterprisename
    // property.
    this.where.append(" And  Exists (Select * From Organization t Where t.Id In " +
            "  (Select s.node_id From String_Value s Where s.Value Like ? " +
            "And s.property_id ='org-enterprisename' ) And o.orgid = t.Id) ");
    this.pars.add(new SQLParameter(Types.VARCHAR, "%" + orgName.trim() + "%"));
  }

  /* (non-Javadoc)
   * @see com.braravik.longcon.security.GroupCollection#filterByGroup(java.lang.String)
   */
  @Override
  public void filterByGroup(String groupID) {
    if (groupID == null || groupID.trim().equals("")) {
      return;
    }
    this.where.append("And Exists  (Select * From node m Where  m.pkid =o.Id " +
            "And m.parent_id =? )");
    // The group id is bound exactly as trimmed, without wildcards.
    this.pars.add(new SQLParameter(Types.VARCHAR, groupID.trim()));
  }

}
