/*
 * Lists per-principal roles on one node; each role is a NodeRoleImpl that reads and writes that
 * principal's action rows through NodeAuthorizationDao. The role vector is filled from the
 * principals stored for the node whenever it is empty, and addRole, getRole and roles all make
 * that check. readRoles builds a separate, uncached list from the principals that have read rows.
 * remove drops a role from memory and clears its actions in the table.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoException;
import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.security.NodeRole;
import com.braravik.longcon.security.NodeRoleCollection;
import com.braravik.longcon.security.data.PrincipalTypeData;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

public class NodeRoleCollectionImpl implements NodeRoleCollection{
	private Vector<NodeRole> collection;
	private SecurityManagerExt provider;
	private Repository repository;
	private Node node;

	public NodeRoleCollectionImpl(SecurityManagerExt provider,Node node){
		this.provider = provider;
		this.node = node;
		this.collection = new Vector<NodeRole>();
		// The repository comes from the node and turns stored principal IDs into principals.
		this.repository = node.getRepository();
	}
	
	public NodeRole addRole(Principal principal) {
		// Kept in memory only; nothing is stored until actions are added to the role. On an empty
		// collection the stored roles are loaded first, as roles() does.
		if (this.collection.size()<=0)this.elements();
		NodeRole nr = new NodeRoleImpl(provider,principal,this.node);
		this.collection.add(nr);
		return nr;
	}

	public void remove(NodeRole nr) {
		this.collection.remove(nr);
		DaoFactory factory = this.provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			// This uses the role's own node and principal name. The vector is not loaded first, so
			// removing from an unloaded collection only changes the table.
			dao.clearActions(nr.getNode().getID(),nr.getPrincipal().getName());
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		
	}


	public NodeRole getRole(Principal principal) {
		// Roles match by principal name; the first match is returned, or null if none matches.
		// This load check repeats the one inside roles().
		if (this.collection.size()<=0)this.elements();
		Iterator<?> iter = this.roles();
		while(iter.hasNext()){
			NodeRole nr = (NodeRole)iter.next();
			if (nr.getPrincipal().getName().equals(principal.getName()))return nr;
		}
		return null;
	}

	/**
	 * This appends to the vector instead of replacing it, so callers run it only when the vector
	 * is empty. If the node has no stored principals, the vector stays empty and every later call
	 * queries again.
	 */
	private void elements() {
		DaoFactory factory = this.provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			PrincipalTypeData[] datas=dao.findPrincsByNode(this.node.getID());
			if (datas != null&&datas.length>0){
				for (int i=0;i<datas.length;i++){
					// Stored principal IDs are resolved as repository nodes and cast to Principal; IDs
					// that resolve to nothing, such as the "vip" inherit marker, are skipped.
					Principal prin =(Principal)this.repository.getNode(datas[i].getPrincipal());
					if (prin == null) continue;
					NodeRole nr = new NodeRoleImpl(provider,prin,this.node);
					this.collection.add(nr);
				}
			}
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}catch (DaoException ex){
			throw ex;
		} finally {
			factory.close();
		}
	}


	public Iterator<NodeRole> roles() {
		if (this.collection.size()<=0)this.elements();
		return this.collection.iterator();
	}


	public void filterByRead(String defid) {
		
	}


	public Iterator<NodeRole> readRoles() {
		return this.readElements();
	}

	/**
	 * The list is rebuilt from the table on every call and never kept in the vector, so roles()
	 * and readRoles() can list different principals.
	 */
	private Iterator<NodeRole> readElements() {
		Vector<NodeRole> v = new Vector<NodeRole>();
		DaoFactory factory = this.provider.getDaoFactory();
		try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			PrincipalTypeData[] datas = dao.findReadPrincsByNode(this.node.getID());
			if (datas != null&&datas.length>0){
				for (int i=0;i<datas.length;i++){
					Principal prin =(Principal)this.repository.getNode(datas[i].getPrincipal());
					if (prin == null) continue;
					NodeRole nr = new NodeRoleImpl(provider,prin,this.node);
					v.add(nr);
				}
			}
			return v.iterator();
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		}catch (DaoException ex){
			throw ex;
		} finally {
			factory.close();
		}
	}

}
