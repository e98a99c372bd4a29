/*
 * Grants one action on a node definition to principals and stores each grant as a row keyed by
 * definition ID, action and principal name through NodeDefinitionAuthorizationDao. Each method
 * opens the security manager's DaoFactory, does its DAO work and closes the factory in finally;
 * writing methods roll back and rethrow failures wrapped in JdbcException. Inheritance uses the
 * same table: a row whose principal ID is "vip" marks the definition and action as not inheriting.
 * members(Principal) narrows the stored members to those whose type matches a group managed by the
 * given principal.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeDefinitionAuthorizationDao;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
import com.braravik.longcon.security.Authorization;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.NodeDefinitionPermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Permission;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class NodeDefinitionAuthorizationImpl implements Authorization{
	/**
	 * The definition and action pair that every query here is keyed on; it is fixed at
	 * construction.
	 */
	private NodeDefinitionPermission defPermission;
	private SecurityManagerExt manager;
	/**
	 * Principal ID of the marker row that turns inheritance off; isInherit() looks it up by name,
	 * just as it would a member.
	 */
	private static final String VIP="vip";
	//0 初始状态，1=true,2=false;
	private int isInherit=0;
	
	/**
	 * The constructor does no database work; each later call opens its own DAO session from
	 * manager.
	 */
	public NodeDefinitionAuthorizationImpl(SecurityManagerExt manager,Repository repository,NodeDefinitionPermission defPermission) {
		this.manager = manager;
		this.defPermission = defPermission;
	}
	/*
	 * 取得权限定义相关的权限
	 */
	public Permission getPermission() {
		return defPermission;
	}
	/*
	 * 往数据库里面插入一条记录
	 */
	public boolean addMember(Principal member) {
		// The cast runs before the try, so a Principal that is not a PassportIdentity fails with
		// ClassCastException without touching the database.
		PassportIdentity user = (PassportIdentity) member;
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			// An existing grant makes this return false and leaves the table unchanged; the
			// finally block still closes the factory on that early return.
			NodeDefinitionAuthorizationData data = dao.findAuthorizationByPrincipal(this.defPermission.getNodeDefinition().getID(),this.defPermission.getActions(),user.getName());
			if (data != null){
				return false;
			}
			data = new NodeDefinitionAuthorizationData();
			data.setAction(this.defPermission.getActions());
			data.setDefinitionID(this.defPermission.getNodeDefinition().getID());
			data.setPrincipalID(user.getName());
			data.setPrincipalType(user.getType());
			dao.create(data);
			
			
		} catch (Exception ex) {
			// Any exception from the DAO work, runtime ones included, is rolled back and rethrown
			// wrapped in JdbcException.
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		return true;
	}
	/*
	 * 删除相关记录
	 */
	public boolean removeMember(Principal member) {
		PassportIdentity user = (PassportIdentity) member;
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			NodeDefinitionAuthorizationData data = new NodeDefinitionAuthorizationData();
			data.setAction(this.defPermission.getActions());
			data.setDefinitionID(this.defPermission.getNodeDefinition().getID());
			data.setPrincipalID(user.getName());
			data.setPrincipalType(user.getType());
			// The delete is described by the same four fields that addMember stores. True is
			// returned whenever the delete does not throw, whether or not a row existed.
			dao.delete(data);
			
			
		} catch (Exception ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		return true;
	}
	/*
	 * 判断主体是否拥有该权限定义
	 */
	public boolean isMember(Principal member) {
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			// Only the principal's name is used, so any Principal works here without the
			// PassportIdentity cast. This is a read, so failures are wrapped without a rollback.
			NodeDefinitionAuthorizationData data = dao.findAuthorizationByPrincipal(this.defPermission.getNodeDefinition().getID(),this.defPermission.getActions(),member.getName());
			if (data == null){
				return false;
			}
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		return true;
	}
	/*
	 * 获得当前主体
	 */
	public Enumeration members() {
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			NodeDefinitionAuthorizationData[] principalIds = dao.findPrincipalByAuthorization(this.defPermission.getNodeDefinition().getID(), this.defPermission.getActions());
			Vector<PassportIdentity> v = new Vector<PassportIdentity>();
			// A null or empty DAO result gives an empty enumeration.
			if (principalIds != null && principalIds.length > 0){
				for (int i = 0; i < principalIds.length; i++){
					// Each stored principal ID is resolved through the manager, in DAO order; IDs
					// it cannot resolve (the "vip" marker) are skipped.
					PassportIdentity member = this.manager.getPrincipal(principalIds[i].getPrincipalID());
					if (member != null) v.add(member);
				}
			}
			return v.elements();
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}
	/*
	 * 取得定义相应的成员主体
	 */
	public Enumeration members(Principal manager) {
		// The parameter manager is the principal whose managed groups do the filtering;
		// this.manager is the security manager.
		Vector<PassportIdentity> v = new Vector<PassportIdentity>();
		Enumeration<PassportIdentity> members = this.members();
		while(members.hasMoreElements()){
			PassportIdentity member = members.nextElement();
			// The managing groups are fetched again for every member.
			Iterator groups = this.manager.getManagingGroups(manager);
			while(groups.hasNext()){
				Group group = (Group)groups.next();
				// Group members are checked against their node definition and other members
				// against their node. A member is added once per matching group, so with groups G1
				// and G2 a user whose node is of both types appears twice.
				if (member.getType() != PassportIdentity.GROUP){
					Node node = this.manager.getRepository().getNode(member.getID());
					if (node.isNodeType(group.getID())){
						v.add(member);
					}
				}
				if (member.getType() == PassportIdentity.GROUP){
					NodeDefinition definition = this.manager.getRepository().getDefinitionManager().getDefinition(member.getID());
					if (definition.isNodeType(group.getID())){
						v.add(member);
					}
				}
			}
		}
		return v.elements();
	}

	/**
	 * Gives the same result as members(), read fresh from the database on each call.
	 */
	public Enumeration getMembers() {
		return this.members();
	}

	public void setInherit(boolean isInherit) throws UnsupportedOperationException {
		// This compares with isInherit(), which may query the database, so asking for the state it
		// already has writes nothing.
		if (isInherit == this.isInherit()) return;
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			NodeDefinitionAuthorizationData data = new NodeDefinitionAuthorizationData();
			data.setAction(this.defPermission.getActions());
			data.setDefinitionID(this.defPermission.getNodeDefinition().getID());
			data.setPrincipalID(VIP);
			// Turning inheritance off inserts the "vip" marker row; turning it on uses the same
			// deleteByNodeAndAction call as clear(). The cached state changes only after the DAO
			// call returns.
			if (!isInherit) {
				dao.create(data);
				this.isInherit = 2;
			} else {
				dao.deleteByNodeAndAction(data.getDefinitionID(), data.getAction());
				this.isInherit = 1;
			}
		} catch (Exception ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
	}
	/*
	 * 如果数据库存在记录，则不许继承，否则，为可继承
	 */
	public boolean isInherit() {
		// Once the cache holds 1 or 2, it is returned without rereading, so changes made through
		// another instance are not seen here.
		if (isInherit == 1)return true;
		if (isInherit == 2)return false;
		if (isInherit == 0){
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			NodeDefinitionAuthorizationData data = dao.findAuthorizationByPrincipal(this.defPermission.getNodeDefinition().getID(),this.defPermission.getActions(),VIP);
			// With no "vip" row for this definition and action, the result is true and the cache
			// becomes 1; if the row exists, the result is false and the cache becomes 2.
			if (data == null){
				isInherit = 1;
				return true;
			}else{
				isInherit = 2;
				return false;
			}
		} catch (SQLException ex) {
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		}
		return true;
	}
	/*
	 * 清空所有相关成员
	 */
	public void clear() {
		DaoFactory factory = this.manager.getDaoFactory();
		try {
			factory.open();
			NodeDefinitionAuthorizationDao dao = (NodeDefinitionAuthorizationDao)factory.getDao(NodeDefinitionAuthorizationDao.class);
			// Removes every principal's row for this definition and action, the "vip" row
			// included, so it inherits again.
			dao.deleteByNodeAndAction(this.defPermission.getNodeDefinition().getID(),this.defPermission.getActions());
			isInherit = 1;
		} catch (Exception ex) {
			factory.rollback();
			throw new JdbcException(ex);
		} finally {
			factory.close();
		}
		
	}

}
