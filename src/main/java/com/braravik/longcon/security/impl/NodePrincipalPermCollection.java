/*
 * Holds the node permissions of one principal as a java.security.PermissionCollection backed by
 * NodeAuthorizationDao. add and remove change the in-memory Vector and then create or delete the
 * matching authorization row, each inside its own DaoFactory open/close, rolling back and throwing
 * JdbcException on failure. elements loads the principal's stored rows once and caches them, and
 * implies scans that cache. getPermission bypasses the cache and asks the DAO about one node and
 * action.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.NodePermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.PassportContext;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class NodePrincipalPermCollection extends PermissionCollection {

	private static final long serialVersionUID = 5193757649555033668L;
	private Vector<Permission> collection;
	private PassportContext provider;
	private PassportIdentity principal;
	private Repository repository;
	/**
	 * Set only after a load succeeds, so a failed load is tried again on the next elements call.
	 */
	private boolean loaded;

	/**
	 * The principal must be a PassportIdentity because its type is stored with each row; node only
	 * supplies the repository used to rebuild nodes from stored ids.
	 */
	public NodePrincipalPermCollection(PassportContext provider, Principal principal, Node node) {
		this.provider = provider;
		this.principal = (PassportIdentity) principal;
		this.repository = node.getRepository();
		collection = new Vector();
	}

	/**
	 * Only NodePermission is accepted: another Permission type fails the cast inside try and
	 * surfaces as JdbcException after rollback.
	 */
	public void add(Permission permission) {
		collection.add(permission);
		DaoFactory factory = provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = new NodeAuthorizationData();
			data.setAction(((NodePermission) permission).getActions());
			data.setNodeID(((NodePermission) permission).getNode().getID());
			data.setPrincipalID(principal.getName());
			data.setPrincipalType(principal.getType());
			dao.create(data);
		} catch (Exception ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}

	public void remove(Permission permission) {
		collection.remove(permission);
		DaoFactory factory = provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = new NodeAuthorizationData();
			data.setAction(((NodePermission) permission).getActions());
			data.setNodeID(((NodePermission) permission).getNode().getID());
			data.setPrincipalID(principal.getName());
			data.setPrincipalType(principal.getType());
			dao.delete(data);
		} catch (Exception ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}

	public Enumeration elements() {
		// The stored rows are loaded once, replacing what add() cached before: add() also stores
		// its rows, so they are loaded with the others.
		if (loaded)
			return collection.elements();

		DaoFactory factory = provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData[] datas = dao.findByPrincipal(principal.getName());
			collection.clear();
			if ((datas != null) && (datas.length > 0))
				for (int i = 0; i < datas.length; i++) {
					// Each row's node id is resolved through the repository and paired with its
					// stored action.
					Node node = repository.getNode(datas[i].getNodeID());
					NodePermission permission = new NodePermission(node, datas[i].getAction());
					collection.add(permission);
				}
			loaded = true;
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		return collection.elements();
	}

	/**
	 * Triggers the one-time load on first use; the argument must be a NodePermission, and true
	 * comes back at the first cached permission that implies it.
	 */
	public boolean implies(Permission permission) {
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			NodePermission p = (NodePermission) e.nextElement();
			if (p.implies((NodePermission) permission))
				return true;
		}
		return false;
	}

	/**
	 * Returns a new NodePermission for node and action when a matching row exists, else null; the
	 * cache is neither read nor filled.
	 */
	public NodePermission getPermission(Node node, String action) {
		DaoFactory factory = provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = dao.findAuthorizationByPrincipal(node.getID(), action, principal.getName());
			if (data == null)
				return null;
			else
				return new NodePermission(node, action);

		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}
}
