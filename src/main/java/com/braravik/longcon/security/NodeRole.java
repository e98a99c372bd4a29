package com.braravik.longcon.security;

import com.braravik.longcon.repository.Node;

import java.security.Principal;
import java.sql.SQLException;

/**
 * Role on a node. It can be a user/user group with actions.
 * See also {@link NodePermission}. 
 *
 */
public interface NodeRole {
	/**
	 * Get actions of the role.
	 * @throws SQLException
	 */
	public String[] getActions() throws SQLException;
	/**
	 * Add a action to the permission role.
	 * @param action
	 */
	public void addAction(String action);
	/**
	 * Set actions of a role. 
	 * @param actions
	 */
	public void setActions(String[] actions);
	/**
	 * Clear all actions of the role
	 */
	public void clearActions();
	/**
	 * Get the user or usergroup that is defined on the node. 
	 * 
	 */
	public Principal getPrincipal();
	/**
	 * Set user or usergroup to the node.
	 * @param principal
	 */
	public void setPrincipal(Principal principal);
	/**
	 * Get the node which the role was defined on.
	 */
	public Node getNode();
	/**
	 * Return the principal type. It can be User or Group
	 */
	public int getPrincipalType();

	
}
