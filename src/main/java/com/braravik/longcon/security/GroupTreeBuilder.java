/*
 * Turns a group hierarchy into a Tree of groups, marks one node as selected and, when hasMembers
 * is set, adds the principals in each group. build lists the whole hierarchy, while buildWithOutMe
 * leaves out the selected group and everything under it. The two share selectedId: build replaces
 * a null or empty selection with the root ID, so a later buildWithOutMe call returns an empty
 * tree.
 */
package com.braravik.longcon.security;

import com.braravik.common.util.PageIterator;
import com.braravik.common.util.Tree;

import java.security.Principal;
import java.util.Enumeration;

public class GroupTreeBuilder {
	private Group root;
	/**
	 * ID of the node to select, set through setSelectedId before building.
	 */
	private String selectedId;
	private boolean hasMembers;
	public GroupTreeBuilder(Group root, Organization org, boolean hasMembers) {	
		this.hasMembers = hasMembers;
		this.root = root;
	}
	
	public GroupTreeBuilder(Group root, boolean hasMembers) {
		this.root = root;
		this.hasMembers = hasMembers;
	}
	public Group getRoot() {
		return root;
	}
	public void setSelectedId(String groupId) {
		selectedId = groupId;
	}
	public Tree build() {
		Tree tree = new Tree();
		if(root == null) return tree;
		// An unset selection falls back to the root, so the built tree has a selected node; this
		// also overwrites the field for later calls.
		if(selectedId == null || selectedId.equals("")) selectedId = root.getID();
		tree.addNode(root.getID(),"", root);
		if(hasMembers){
			Enumeration members = root.members();
			while(members.hasMoreElements()) {
				Principal user = (Principal)members.nextElement();
				tree.addNode(user.getName(), root.getID(), user);				
			}	
		}
		addTreeChildren(tree, root, hasMembers);
		tree.select(selectedId);
		return tree;
	}
	
	public Tree buildWithOutMe() {
		Tree tree = new Tree();
		if(root == null) return tree;
		// With no selection, or with the root selected, nothing is left once the selection is
		// excluded, so an empty tree is returned.
		if((selectedId==null) || selectedId.equals(root.getID())) return tree;
		tree.addNode(root.getID(), "", root);
		if(hasMembers){
			Enumeration members = root.members();
			while(members.hasMoreElements()) {
				User user = (User)members.nextElement();
				tree.addNode(user.getID(),root.getID(), user);
			}	
		}
		addTreeChildrenWithOutMe(tree, root, hasMembers);
		tree.select(selectedId);
		return tree;
	}
	
	private void addTreeChildren(Tree tree, Group root, boolean hasMembers) {
		PageIterator children = root.children();
		while(children.hasNext()) {
			Group child = (Group)children.next();
			tree.addNode(child.getID(), root.getID(), child);
			// Recurses only when the child has subgroups, and adds each child's subtree before
			// that child's own members.
			if(child.children().getSize()!=0) {
				addTreeChildren(tree, child, hasMembers);
			}
			if(hasMembers){
				Enumeration members = child.members();
				while(members.hasMoreElements()) {
					User user = (User)members.nextElement();
					tree.addNode(user.getID(),child.getID(), user);
				}	
			}
		}
	}
	
	private void addTreeChildrenWithOutMe(Tree tree, Group root, boolean hasMembers) {
		PageIterator children = root.children();
		while(children.hasNext()) {
			Group child = (Group)children.next();
			// Skipping the selected group here also drops its whole subtree and its members,
			// because recursion only goes below children that were added.
			if(selectedId == null || child.getID().equals(selectedId) ) continue;
			tree.addNode(child.getID(), root.getID(), child);
			if(child.children().getSize()!=0) {
				addTreeChildrenWithOutMe(tree, child, hasMembers);
			}
			if(hasMembers){
				Enumeration members = child.members();
				while(members.hasMoreElements()) {
					User user = (User)members.nextElement();
					tree.addNode(user.getID(),child.getID(), user);
				}	
			}
		}
	}
}
