/*
 * Grants an action on a repository node definition and, through implies, on every definition whose
 * super-definition chain reaches it. The definition's ID becomes the BasicPermission name. The
 * action string is kept in its own field because BasicPermission drops the actions argument;
 * getActions returns it, and equals and hashCode combine it with the ID. Static factories build
 * one permission per named action, from a free action string, or from a workflow activity's ID.
 */
package com.braravik.longcon.security;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.workflow.Activity;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;

public class NodeDefinitionPermission extends BasicPermission{
	private static final long serialVersionUID = -3418092829671242279L;			
	private NodeDefinition definition;
	/**
	 * A single action string, compared as a whole in implies; a comma list is not split.
	 */
	private String actions;
	public static final String MANAGE = "manage";
	public static final String READ = "read";
	public static final String CREATE = "create";
	public static final String MODIFY = "modify";
	public static final String DELETE = "delete";
	public static final String AUDIT = "audit";
	public static final String DOWNLOAD = "download";
	public static final String UPLOAD = "upload";
	public static final String OWN = "own";
	public static NodeDefinitionPermission read(NodeDefinition node) {
		return new NodeDefinitionPermission(node, READ);
	}

	public static NodeDefinitionPermission create(NodeDefinition node) {
		return new NodeDefinitionPermission(node, CREATE);
	}
	public static NodeDefinitionPermission modify(NodeDefinition node) {
		return new NodeDefinitionPermission(node, MODIFY);
	}
	public static NodeDefinitionPermission delete(NodeDefinition node) {
		return new NodeDefinitionPermission(node, DELETE);
	}
	public static NodeDefinitionPermission manage(NodeDefinition node) {
		return new NodeDefinitionPermission(node, MANAGE);
	}
	public static NodeDefinitionPermission download(NodeDefinition node) {
		return new NodeDefinitionPermission(node, DOWNLOAD);
	}
	public static NodeDefinitionPermission upload(NodeDefinition node) {
		return new NodeDefinitionPermission(node, UPLOAD);
	}
	/**
	 * Despite its name, this takes any action string; that action is implied only by manage or by
	 * the same string, unless it is read, upload or download.
	 */
	public static NodeDefinitionPermission manage(NodeDefinition node, String action) {
		return new NodeDefinitionPermission(node, action);
	}
	public static NodeDefinitionPermission own(NodeDefinition node) {			
		return new NodeDefinitionPermission(node, OWN);
	}
	/**
	 * The activity's ID becomes the action, so the step is granted only by manage or by a
	 * permission for that same activity.
	 */
	public static NodeDefinitionPermission action(NodeDefinition node, Activity activity) {			
		return new NodeDefinitionPermission(node, activity.getId());
	}	
	public NodeDefinitionPermission(NodeDefinition definition, String actions) {
		// BasicPermission throws NullPointerException for a null ID and IllegalArgumentException
		// for an empty one.
		super(definition.getID(), actions);
		this.definition = definition;
		this.actions = actions; 
	}	
	public boolean implies(Permission permission) {
		if(permission instanceof NodeDefinitionPermission) {
			NodeDefinitionPermission another = (NodeDefinitionPermission) permission;
			NodeDefinition child = another.getNodeDefinition();
			// Scope comes first: the requested definition must be this one or inherit from it, so
			// a request on a super definition of this one is refused.
			if(child.getID().equals(getNodeDefinition().getID()) ||  isChild(getNodeDefinition(), child)) {				
				// Action rules apply in this order: holding manage grants anything; read, upload
				// and download requests are granted by any held action; otherwise the strings must
				// match. Example: holding create on A grants read on B under A, but not modify on
				// B.
				if(getActions().equals(MANAGE)) return true;
				if(another.getActions().equals(READ)) return true;
				if(another.getActions().equals(UPLOAD)) return true;
				if(another.getActions().equals(DOWNLOAD)) return true;
				if(getActions().equals(another.getActions())) return true;
			}
			return false;
		} else{
			return false;
		}
	}
	private boolean isChild(NodeDefinition node, NodeDefinition child) {
		NodeDefinition parent = child;
		// Walks upward from the requested definition itself, one super definition per pass, until
		// the IDs match or the super definition is null.
		while(parent != null){
			if(parent.getID().equals(node.getID())) return true;
			parent = child.getSuperDefinition();
			child = parent;		
		}
		return false;
	}
	/**
	 * Equal when of the same class, on the same ID and with the same actions, so grants of
	 * different actions on one item are kept apart in sets and collections.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj) && getActions().equals(((NodeDefinitionPermission) obj).getActions());
	}
	public int hashCode() {
		// Agrees with equals: permissions with the same ID and action get the same hash.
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
	public NodeDefinition getNodeDefinition() {
		return definition;
	}

	
}
