/*
 * Builds a SQL query over the node_type table, aliased m, from filter and sort calls, and passes
 * it to BasicMembershipIterator. Each filter appends a fragment with ? placeholders to where and
 * pushes its SQLParameter values onto parameters in the same order, so call order fixes binding
 * order. Sorts grow orderBy, sortByClickCount also adds FROM entries to table, and iterator()
 * assembles a find query and a count query sharing one parameter array. Members are matched on
 * pkid, group filters run on m.definition, and the Collection mutators throw
 * UnsupportedOperationException.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.MembershipIterator;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.MembershipQueryExt;
import com.braravik.longcon.security.ext.PassportContext;
import com.braravik.longcon.workflow.Activity;

import java.security.Principal;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;

public class MembershipQueryImpl2
        implements MembershipQueryExt {

	private PassportContext provider;
	/**
	 * Bind values in placeholder order; where and parameters must grow together, since table and
	 * orderBy hold no placeholders.
	 */
	private List<SQLParameter> parameters;
	/**
	 * Conditions placed after WHERE 1=1; each fragment begins with AND so fragments can be chained
	 * in any order.
	 */
	private StringBuffer where;
	private StringBuffer orderBy;
	private Group group;
	/**
	 * Extra FROM entries after the alias m, filled only by sortByClickCount.
	 */
	private StringBuffer table;
	private String findInit = "SELECT m.* FROM node_type m ";
	/**
	 * The count head counts m.pkid and is never given orderBy, returning one number for the same
	 * filters.
	 */
	private String countInit = "SELECT COUNT(m.pkid) FROM node_type m  ";

	/**
	 * Starts with no conditions, sorts or extra tables, so an unfiltered query covers every
	 * node_type row; group is only passed on to the iterator.
	 */
	public MembershipQueryImpl2(PassportContext provider, Group group) {
		this.provider = provider;
		this.table = new StringBuffer("");
		this.where = new StringBuffer("");
		this.orderBy = new StringBuffer("");
		this.parameters = new Vector();
		this.group = group;
	}

	/**
	 * Compares only the where and orderBy text, not table or bound values, so the same calls with
	 * different arguments yield equal queries.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if ((o instanceof MembershipQueryImpl2)) {
			MembershipQueryImpl2 another = (MembershipQueryImpl2) o;
			if ((another.where.toString().equals(this.where.toString())) && (another.orderBy.toString().equals(this.orderBy.toString()))) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Matches the row whose pkid equals the principal's name.
	 */
	public void filterByMember(Principal principal) {
		this.where.append(" AND pkid=? ");
		this.parameters.add(new SQLParameter(Types.VARCHAR, principal.getName()));
	}

	/**
	 * Appends nothing and binds nothing, so the where text and parameter order stay as they were.
	 */
	public void filterByItemType(int type) {
	}

	/**
	 * Trims the keyword and wraps it in %, so "  smi " binds as %smi%. EMPTY adds nothing and an
	 * unlisted type throws IllegalArgumentException. Since filterByItemType adds nothing here,
	 * each listed case binds only the LIKE pattern; a null keyword throws NullPointerException
	 * from trim().
	 */
	public void filterByKeywordAndType(String keyword, int type) {
		switch (type) {
		case PassportIdentity.EMPTY:
			break;
		case PassportIdentity.USER:
			this.where.append(
					" and exists (select * from string_value u where m.itemid= u.node_id and property_id ='user-commonname' and u.value like ?)");
			this.parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(keyword.trim()).append("%").toString()));

			filterByItemType(type);
			break;
		case PassportIdentity.GROUP:
			this.where.append(" and exists (select * from groups g where m.itemid= g.id and g.name like ?)");
			this.parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(keyword.trim()).append("%").toString()));

			filterByItemType(type);
			break;
		case PassportIdentity.ORGANIZATION:
			this.where.append(
					" and exists (select * from string_value o where m.itemid= o.node_id and property_id ='org-enterprisename' and value like ?)");

			this.parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(keyword.trim()).append("%").toString()));

			filterByItemType(type);

			break;
		default:
			throw new IllegalArgumentException("There is no member type configed for this membership filter!");
		}
	}

	public void filterByOrgCreator(String principalId) {
		this.where.append(" and exists (select * from organization o where o.creatorid=? and o.id=m.itemid )");
		this.parameters.add(new SQLParameter(Types.VARCHAR, principalId));
	}

	public void filterByOrgArea(Node area) {
		this.where.append(
				" and exists (select * from organization o ,String_value s  where o.id=m.itemid And  o.id = s.node_id and s.property_id ='org-area' and s.value in   (select t.pkid from node t start with t.pkid=? connect by prior t.pkid = t.parent_id))");

		this.parameters.add(new SQLParameter(Types.VARCHAR, area.getID()));
	}

	public void filterByOrgSiccode(Node siccode) {
		this.where.append(
				"  and exists (select * from organization o ,String_value s   where o.id=m.itemid And  o.id = s.node_id and s.property_id ='org-classification' and s.value in    (select t.pkid from node t  start with t.pkid=? connect by prior t.pkid = t.parent_id))  ");

		this.parameters.add(new SQLParameter(Types.VARCHAR, siccode.getID()));
	}

	/**
	 * With includingChildren, definition must be the given id or one reached from it by following
	 * super_id links downward in node_definition, with the name bound once as the START WITH root.
	 * Otherwise definition must equal the name.
	 */
	public void filterByGroup(Group group, boolean includingChildren) {
		if (includingChildren) {
			this.where.append(
					" AND m.definition in (select n.pkid from node_definition n start with n.pkid=? connect by n.super_id= prior n.pkid ) ");

			this.parameters.add(new SQLParameter(Types.VARCHAR, group.getName()));
		} else {
			this.where.append(" AND m.definition=? ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, group.getName()));
		}
	}

	/**
	 * Null bounds are skipped and given ones are inclusive; both null leave the query unchanged.
	 */
	public void filterByApplyDate(Date from, Date to) {
		if (from != null) {
			this.where.append(" AND APPLYTIME>=? ");
			this.parameters.add(new SQLParameter(Types.TIMESTAMP, JdbcDao.toTimestame(from)));
		}
		if (to != null) {
			this.where.append(" AND APPLYTIME<=? ");
			this.parameters.add(new SQLParameter(Types.TIMESTAMP, JdbcDao.toTimestame(to)));
		}
	}

	/**
	 * Rows with no effecttime pass each given bound; null bounds add nothing.
	 */
	public void filterByExpiringDate(Date from, Date to) {
		if (from != null) {
			this.where.append(" AND (effecttime>=? or effecttime is null) ");
			this.parameters.add(new SQLParameter(Types.TIMESTAMP, JdbcDao.toTimestame(from)));
		}
		if (to != null) {
			this.where.append(" AND (effecttime<=? or effecttime is null) ");
			this.parameters.add(new SQLParameter(Types.TIMESTAMP, JdbcDao.toTimestame(to)));
		}
	}

	public void filterByPoints(int points) {
		this.where.append(" AND POINTS=? ");
		this.parameters.add(new SQLParameter(Types.INTEGER, Integer.valueOf(points)));
	}

	/**
	 * Both bounds are exclusive: min 3 and max 7 match points 4 to 6, and nothing matches when max
	 * - min is 1 or less.
	 */
	public void filterByPoints(int min, int max) {
		this.where.append(" AND POINTS>? ");
		this.parameters.add(new SQLParameter(Types.INTEGER, Integer.valueOf(min)));
		this.where.append(" AND POINTS<? ");
		this.parameters.add(new SQLParameter(Types.INTEGER, Integer.valueOf(max)));
	}

	public void filterByState(Activity state) {
		this.where.append(" AND STATUS=? ");
		this.parameters.add(new SQLParameter(Types.VARCHAR, state.getId()));
	}

	/**
	 * Adds no parameter, so later placeholders keep their binding positions.
	 */
	public void filterByValidItem(boolean valid) {
		if (valid)
			this.where.append(" AND  ITEMID is not null ");
		else
			this.where.append(" AND  ITEMID is null ");
	}

	/**
	 * Built from the same two strings equals compares, so equal queries share a hash code.
	 */
	public int hashCode() {
		return new StringBuilder(String.valueOf(this.where.toString())).append(this.orderBy.toString()).toString().hashCode();
	}

	/**
	 * WHERE 1=1 lets an empty where or one starting with AND follow directly. Parameters are
	 * copied into a new array, so later filter calls do not affect the returned iterator.
	 */
	public MembershipIterator iterator() {
		StringBuffer query = new StringBuffer(this.findInit);

		query.append(this.table);
		query.append(" WHERE 1=1 ");
		query.append(this.where);
		query.append(this.orderBy);

		StringBuffer count = new StringBuffer(this.countInit);
		count.append(this.table);
		count.append(" WHERE 1=1 ");
		count.append(this.where);
		SQLParameter[] parameters = this.parameters.toArray(new SQLParameter[this.parameters.size()]);

		return new BasicMembershipIterator(this.provider, this.group, parameters, query.toString(), count.toString());
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public void sortByApplyDate(boolean asc) {
		addSort("APPLYTIME", asc);
	}

	public void sortByExpiringDate(boolean asc) {
		addSort("effecttime", asc);
	}

	public void sortByCreateDate(boolean asc) {
		addSort("createtime", asc);
	}

	public void sortByPoints(boolean asc) {
		addSort("points", asc);
	}

	/**
	 * Null or empty attributes are skipped. The first sort opens ORDER BY and later ones add a
	 * comma: sortByCreateDate(false) then sortByPoints(true) give " ORDER BY createtime
	 * desc,points asc".
	 */
	public void addSort(String attribute, boolean asc) {
		if ((attribute == null) || (attribute.equals("")))
			return;
		if (this.orderBy.length() == 0)
			this.orderBy.append(" ORDER BY ");
		else
			this.orderBy.append(",");
		this.orderBy.append(attribute);
		this.orderBy.append(" ");
		if (asc)
			this.orderBy.append("asc");
		else
			this.orderBy.append("desc");
	}

	/**
	 * Every call builds a fresh iterator, so the query runs again each time.
	 */
	public Object[] toArray() {
		return IteratorUtils.toArray(iterator());
	}

	public Object[] toArray(Object[] a) {
		return IteratorUtils.toList(iterator()).toArray(a);
	}

	public boolean add(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A null or blank reason adds nothing; otherwise the reason is bound as given, without
	 * trimming.
	 */
	public void filterByReason(String reason) {
		if ((reason != null) && (!reason.trim().equals(""))) {
			this.where.append(" AND  REASON = ? ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, reason));
		}
	}

	/**
	 * Joins totally_count and site through where so the sort can use t.sumvalue; rows without a
	 * matching site and count are excluded from both the find and count queries.
	 */
	public void sortByClickCount(boolean asc) {
		this.table.append(" ,totally_count t ,site s ");
		this.where.append(" and m.itemid = s.owner_id  and s.pkid = t.name");
		addSort("t.sumvalue", asc);
	}
}
