/*
 * Holds the node permissions granted to one principal as a PermissionCollection backed by
 * NodeAuthorizationDao rows. add and remove change both the in-memory vector and the table.
 * elements loads the principal's rows once and then serves the vector, and implies and filter work
 * over that list. getPermission skips the vector and asks the table directly. Each database call
 * opens its own DaoFactory session and closes it in finally.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoException;
import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.NodePermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class NodePermissionCollection extends PermissionCollection {
	private static final long serialVersionUID = 5343330051130803565L;
	private Vector<Permission> collection;
    private SecurityManagerExt provider;
    private Repository repository;
    private PassportIdentity principal;
    /**
     * Becomes true only after elements() has read the table; after a failed read it stays false,
     * so the next call tries again.
     */
    private boolean loaded;
    
    public NodePermissionCollection(SecurityManagerExt provider,
            Repository repository, Principal principal) {
        this.provider = provider;
        this.repository= repository;
        // The principal must be a PassportIdentity, or construction fails on this cast.
        this.principal = (PassportIdentity) principal;
        collection = new Vector<Permission>();
    }


    public void add(Permission permission) {
        // The vector is changed before the database and is not reverted if the store throws.
        collection.add(permission);
        DaoFactory factory = provider.getDaoFactory();
        try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory
					.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = new NodeAuthorizationData();
			// Only NodePermission instances are accepted. The row holds the node ID, the action,
			// and the principal's name and type.
			data.setAction(((NodePermission)permission).getActions());
			data.setNodeID(((NodePermission)permission).getNode().getID());
			data.setPrincipalID(principal.getName());
			data.setPrincipalType(principal.getType());
			dao.create(data);
		} catch (SQLException ex) {
			// SQL failures are rolled back and wrapped; a DaoException is rolled back and passed
			// on unchanged; other exceptions only reach the finally close.
			factory.rollback();
			throw new JdbcException(ex);
		} catch (DaoException ex) {
			factory.rollback();
			throw ex;
		} finally {
			factory.close();
		}
    }


    public void remove(Permission permission) {
        // The vector entry is matched by equals, and the row is deleted using the same four fields
        // that add stores.
        collection.remove(permission);
        DaoFactory factory = provider.getDaoFactory();
        try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory
					.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = new NodeAuthorizationData();
			data.setAction(((NodePermission)permission).getActions());
			data.setNodeID(((NodePermission)permission).getNode().getID());
			data.setPrincipalID(principal.getName());
			data.setPrincipalType(principal.getType());
			dao.delete(data);
		} catch (SQLException ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} catch (DaoException ex) {
			factory.rollback();
			throw ex;
		} finally {
			factory.close();
		}
    }


    public Enumeration<Permission> elements() {
    	// Loads from the database once, replacing what add() cached before: add() also stores its
    	// rows, so they are loaded with the others.
    	if (loaded)return collection.elements();
        DaoFactory factory = provider.getDaoFactory();
        try {
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao) factory
					.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData[] datas = dao.findByPrincipal(principal
					.getName());
			this.collection.clear();
			if (datas != null&&datas.length>0){
				for (int i=0;i<datas.length;i++){
					// Each row becomes a NodePermission on the repository node for its node ID,
					// carrying its stored action.
					Node node = this.repository.getNode(datas[i].getNodeID());
					NodePermission permission = new NodePermission(node,datas[i].getAction());
					this.collection.add(permission);
				}
			}
			loaded = true;
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
        return collection.elements();
    }


    public boolean implies(Permission permission) {
        // This may trigger the one-time load. An empty collection implies nothing and returns
        // false. The argument is cast to NodePermission.
        Enumeration e = this.elements();
        while (e.hasMoreElements()) {
			NodePermission perm = (NodePermission) e.nextElement();
			if (perm.implies((NodePermission)permission)) return true;
        }
        return false;
    }
    public Enumeration<NodePermission> filter(Node node){
    	Enumeration<Permission> e = this.elements();
    	Vector<NodePermission> col = new Vector<NodePermission>();
    	while(e.hasMoreElements()){
    		NodePermission perm = (NodePermission)e.nextElement();
    		// Permissions match by node ID equality, not Node identity, so a different Node object
    		// with the same ID still matches.
    		if (perm.getNode().getID().equals(node.getID()))col.add(perm);
    	}
    	return col.elements();
    }


	/**
	 * This reads the table directly, whatever the cached state is. The result is built from the
	 * arguments, and null means no matching row.
	 */
	public NodePermission getPermission(Node node, String action) {
		DaoFactory factory = this.provider.getDaoFactory();
		try{
			factory.open();
			NodeAuthorizationDao dao = (NodeAuthorizationDao)factory.getDao(NodeAuthorizationDao.class);
			NodeAuthorizationData data = dao.findAuthorizationByPrincipal(node.getID(), action, principal.getName());
			if (data == null)return null;
			return new NodePermission(node,action);
		}catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}


}
