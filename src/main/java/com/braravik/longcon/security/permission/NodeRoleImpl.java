/*
 * Represents one principal's permission on one node as a set of action rows in the
 * NodeAuthorizationDao table, keyed by node ID and principal name. No actions are held in memory:
 * every getter and setter opens its own DaoFactory session, works on the table and closes it.
 * Writing methods roll back on SQLException and rethrow it wrapped in JdbcException, while
 * getActions passes SQLException straight to the caller.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.NodeRole;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Principal;
import java.sql.SQLException;

public class NodeRoleImpl implements NodeRole{
	private PassportIdentity principal;
	private Node node;
	private SecurityManagerExt provider;
	
	public NodeRoleImpl(SecurityManagerExt provider,Principal principal,
			Node node) {
		this.provider = provider;
		this.node = node;
		// The cast requires a PassportIdentity, whose name and type fill the principal columns.
		this.principal = (PassportIdentity)principal;
	}
	
	public String[] getActions() throws SQLException {
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			// Returns what the DAO returns, with no rollback and no wrapping of errors.
			return dao.findActions(this.node.getID(),this.principal.getName());
		} finally {
			factory.close();
		}
	}
	

	public void addAction(String action) {
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = new NodeAuthorizationData();
			data.setAction(action);
			data.setNodeID(this.node.getID());
			data.setPrincipalID(this.principal.getName());
			data.setPrincipalType(this.principal.getType());
			// Inserts without checking for an existing row for this action.
			dao.create(data);
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}


	public void setActions(String[] actions) {
		// The clear runs in its own session before the inserts start, so a failure during the
		// inserts rolls back only the second session, and the old actions are already gone. For
		// example, {"read","write"} replacing {"read"} clears one row and then inserts two. An
		// empty array leaves no actions; a null array fails after the clear.
		this.clearActions();
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			for (int i=0;i<actions.length;i++){
				NodeAuthorizationData data = new NodeAuthorizationData();
				data.setAction(actions[i]);
				data.setNodeID(this.node.getID());
				data.setPrincipalID(this.principal.getName());
				data.setPrincipalType(this.principal.getType());
				dao.create(data);
			}
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}


	public void clearActions() {
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			dao.clearActions(this.node.getID(), this.principal.getName());		
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}

	
	public void setPrincipal(Principal principal) {
		// The field is set before the clear, so the rows removed are the new principal's on this
		// node; the previous principal's rows stay in the table.
		this.principal = (PassportIdentity)principal;
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			dao.clearActions(this.node.getID(),this.principal.getName());
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}


	public Node getNode() {
		return this.node;
	}

	public Principal getPrincipal() {
		return this.principal;
	}

	public int getPrincipalType() {
		// The type comes from the principal held in memory, not from stored rows.
		return this.principal.getType();
	}

}
