/*
 * Builds NodeDefinitionPermission objects from a Group by passing in the group's node definition,
 * so checks run against that definition and its super definitions. BasicPermission equality also
 * requires the same class, so a GroupPermission never equals a plain NodeDefinitionPermission with
 * the same definition and action.
 */
package com.braravik.longcon.security;

public class GroupPermission extends NodeDefinitionPermission{	

	private static final long serialVersionUID = 8716391494555245994L;	
	public static GroupPermission read(Group node) {
		return new GroupPermission(node, NodeDefinitionPermission.READ);
	}

	/**
	 * The NodePermission action constants hold the same strings as those in
	 * NodeDefinitionPermission.
	 */
	public static GroupPermission create(Group node) {
		return new GroupPermission(node, NodePermission.CREATE);
	}
	public static GroupPermission modify(Group node) {
		return new GroupPermission(node, NodePermission.MODIFY);
	}
	public static GroupPermission delete(Group node) {
		return new GroupPermission(node, NodePermission.DELETE);
	}
	public static GroupPermission manage(Group node) {
		return new GroupPermission(node, NodePermission.MANAGE);
	}	
	public static GroupPermission own(Group node) {			
		return new GroupPermission(node, NodeDefinitionPermission.OWN);
	}
	
	public GroupPermission(Group group, String actions) {
		super(group.getNodeDefinition(), actions);		
	}
	
}
