/*
 * Grants an action on a repository node and, through implies, on every node below it in the parent
 * chain. The node ID becomes the BasicPermission name and the action string is kept separately,
 * since BasicPermission ignores its actions argument; equals and hashCode use both. It mirrors
 * NodeDefinitionPermission, with nodes and parents in place of definitions and super definitions.
 * It has no own constant, and read is treated like any other action.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.workflow.Activity;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;

public class NodePermission extends BasicPermission{
	private static final long serialVersionUID = 3354032649391957469L;			
	private Node node;
	private String actions;
	public static final String MANAGE = "manage";
	public static final String READ = "read";
	public static final String CREATE = "create";
	public static final String MODIFY = "modify";
	public static final String DELETE = "delete";
	public static final String AUDIT = "audit";
	public static final String DOWNLOAD = "download";
	public static final String UPLOAD = "upload";
	public static NodePermission read(Node node) {
		return new NodePermission(node, READ);
	}

	public static NodePermission create(Node node) {
		return new NodePermission(node, CREATE);
	}
	public static NodePermission modify(Node node) {
		return new NodePermission(node, MODIFY);
	}
	public static NodePermission delete(Node node) {
		return new NodePermission(node, DELETE);
	}
	public static NodePermission manage(Node node) {
		return new NodePermission(node, MANAGE);
	}
	public static NodePermission download(Node node) {
		return new NodePermission(node, DOWNLOAD);
	}
	public static NodePermission upload(Node node) {
		return new NodePermission(node, UPLOAD);
	}
	public static NodePermission manage(Node node, String action) {
		return new NodePermission(node, action);
	}

	/**
	 * The activity's ID is used as the action, so it is matched only by manage or by the same
	 * activity ID.
	 */
	public static NodePermission action(Node node, Activity activity) {			
		return new NodePermission(node, activity.getId());
	}	
	public NodePermission(Node node, String actions) {
		super(node.getID(), actions);
		this.node = node;
		this.actions = actions; 
	}	
	public boolean implies(Permission permission) {
		if(permission instanceof NodePermission) {
			NodePermission another = (NodePermission) permission;
			Node child = another.getNode();
			// The requested node must be this node or one of its descendants; a permission on a
			// child never implies one on its parent.
			if(child.getID().equals(getNode().getID()) ||  isChild(getNode(), child)) {				
				// Unlike the definition form, read is not granted for free: holding modify on P
				// grants download on a child C but not read, which needs read or manage held on P
				// or above.
				if(getActions().equals(MANAGE)) return true;
				if(another.getActions().equals(UPLOAD)) return true;
				if(another.getActions().equals(DOWNLOAD)) return true;
				if(getActions().equals(another.getActions())) return true;
			}
			return false;
		} else{
			return false;
		}
	}
	private boolean isChild(Node node, Node child) {
		Node parent = child;
		// Starts at the requested node itself and climbs one parent per pass until it meets this
		// node's ID or runs out of parents.
		while(parent != null){
			if(parent.getID().equals(node.getID())) return true;
			parent = child.getParent();
			child = parent;		
		}
		return false;
	}
	/**
	 * Equal when of the same class, on the same ID and with the same actions, so grants of
	 * different actions on one item are kept apart in sets and collections.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj) && getActions().equals(((NodePermission) obj).getActions());
	}
	public int hashCode() {
		// Places equal permissions, with the same ID and action, in the same hash bucket.
		return getName().hashCode() * 31 + getActions().hashCode();
	}
	/**
	 * None of its own: java.security.Permissions then keeps these in a hash of whole
	 * permissions, not in a BasicPermissionCollection keyed by ID alone.
	 */
	public PermissionCollection newPermissionCollection() {
		return null;
	}
	public String getActions() {			
		return actions;
	}
	public Node getNode() {
		return node;
	}	
}
