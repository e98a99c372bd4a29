/*
 * Wraps a stored membership record and exposes it as a membership of a principal in a group. The
 * group and member nodes are loaded from the repository once, at construction. Each setter changes
 * the in-memory record and then calls save, which writes the whole record through the membership
 * DAO. Point reads go to the database rather than the cached value, and they refresh the record.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoException;
import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.Membership;
import com.braravik.longcon.security.Organization;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.User;
import com.braravik.longcon.security.dao.MembershipDao;
import com.braravik.longcon.security.data.MembershipData;
import com.braravik.longcon.security.ext.PassportContext;

import java.io.Serializable;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Date;

public class MembershipImpl implements Membership, Serializable {
	private static final long serialVersionUID = -6723610084091411418L;
	
	private Group group;
	private Principal item;
	private MembershipData data;
	private PassportContext provider;
	private Repository repository;

	public MembershipImpl(PassportContext provider, Repository repository, MembershipData data) {
		this.provider = provider;
		this.repository = repository;
		// Both nodes are cast from repository lookups of the record's parent and item ids. A node
		// of another kind fails here with a ClassCastException.
		this.group = (Group)this.repository.getNode(data.getParentId());
		this.data = data;
		this.item = (Principal)this.repository.getNode(data.getItemId());
	}

	public Group getGroup() {
		return this.group;
	}

	public Principal getMember() {
		return this.item;
	}

	public boolean isValid() {
		// An expiry at or before the current moment makes the membership invalid. A null expiry
		// never expires.
		if (getExpiringDate() != null && new Date().compareTo(getExpiringDate()) >= 0)
			return false;
		return true;
	}

	public Date getApplyDate() {
		return this.data.getApplyDate();
	}

	public Date getJoinDate() {
		return this.data.getPassDate();
	}

	public Date getExpiringDate() {
		return this.data.getEffectiveDate();
	}

	public void setExpiringDate(Date period) {
		this.data.setEffectiveDate(period);
		save();
	}

	private void save() {
		DaoFactory factory = provider.getDaoFactory();
		try {
			 // Open sits inside the try, so the finally block closes the factory even when open
			 // itself fails.
			 factory.open();
			 MembershipDao memdao =
				 (MembershipDao)factory.getDao(MembershipDao.class);
			 memdao.update(this.data);
		} catch (SQLException ex) {
			// After rollback, checked SQL errors are rethrown wrapped in JdbcException, while DAO
			// errors propagate unchanged.
			factory.rollback();
			throw new JdbcException(ex);
		} catch (DaoException se) {
			factory.rollback();
			throw se;
		} finally {
			factory.close();
		}
	}

	public void setRole(int role) {	
		this.data.setRole(role);
		save();
	}

	public String getId() {
		return this.data.getId();
	}

	public void setGroup(Group group) {
		this.data.setParentId(group.getID());
		save();
		// The cached group is replaced only after save returns. If save throws, the record already
		// holds the new parent id, but getGroup still returns the old group.
		this.group = group;	
	}

	public void setMember(Principal owner) {
		if (owner != null) {
			// The principal's name is stored as the item id. It is later resolved back through the
			// repository.
			this.data.setItemId(owner.getName());
			// Item type codes: 1 user, 3 organization, 2 group. An owner of no listed type keeps the
			// previous type.
			if (owner instanceof User)
				this.data.setItemType(PassportIdentity.USER);
			if (owner instanceof Organization && ((Organization) owner).isOrganization())
				this.data.setItemType(PassportIdentity.ORGANIZATION);
			// The checks run in order and the last match wins, so an owner that is both a User and
			// a Group is stored with the group code.
			if (owner instanceof Group)
				this.data.setItemType(PassportIdentity.GROUP);
			save();
			item = owner;
		}
	}

	public String getName() {
		return this.data.getTitle();
	}

	public void setName(String name) {
		this.data.setTitle(name);
		save();
	}

	public int getPoints() {
		DaoFactory factory = this.provider.getDaoFactory();
		try {
			factory.open();
			MembershipDao dao =
				(MembershipDao) factory.getDao(MembershipDao.class);
			// The point total is read from the database and copied into the record, so later saves
			// write this fresh value.
			int result = dao.getPoint(getId());
			this.data.setPoint(result);
			return result;
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} catch (DaoException se) {
			factory.rollback();
			throw se;
		} finally {
			factory.close();
		}
	}

	public String getValidationCode() {
		return this.data.getValidation();
	}

	public String getReason() {
		return this.data.getReason();
	}

	public void setReason(String reason) {
		this.data.setReason(reason);
		save();
	}

	public void addPoints(int point) {
		if (getPoints() + point < 0) throw new IllegalArgumentException(" this member  have not enough points... ");
		this.data.setPoint(this.data.getPoint() + point);
		save();
	}
}
