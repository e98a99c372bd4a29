/*
 * Manages which principals hold one NodePermission, a node and action pair, by reading and writing
 * rows through a NodeAuthorizationDao obtained from the security manager's DAO factory. Members
 * are rows keyed by node ID, action and principal name; addMember refuses a duplicate, and members
 * turns stored principal IDs back into identities through the manager. Whether the grant inherits
 * downward is stored as an extra marker row whose principal ID is the constant VIP. isInherit
 * reads that row once and caches the answer in a three-state field, which setInherit and clear
 * update after their writes succeed. Each database method opens the factory and closes it in a
 * finally block.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.data.NodeAuthorizationData;
import com.braravik.longcon.security.Authorization;
import com.braravik.longcon.security.NodePermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Permission;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Title: NodeAuthorizationImpl </p>
 * <p>Description: 定义授权类 </p>
 */

public class NodeAuthorizationImpl implements Authorization
{
    /**
     * 构造函数
     * @param permission NodePermission
     */
    public NodeAuthorizationImpl(SecurityManagerExt manager, Repository repository,
                             NodePermission permission)
    {
      this.manager = manager;
      this.permission = permission;
    }
    /**
     * 取得相关的权限
     * @return Permission
     */
    public Permission getPermission()
    {
        return permission;
    }


    /**
     * 删除授权成员
     * @param member Principal
     */
    public boolean removeMember(Principal member)
    {
      // The cast happens before the try block, so a Principal that is not a PassportIdentity
      // throws ClassCastException directly instead of being wrapped in JdbcException.
      PassportIdentity user = (PassportIdentity)member;
      DaoFactory factory = manager.getDaoFactory();
      try
      {
        factory.open();
        NodeAuthorizationDao dao =
              (NodeAuthorizationDao) factory.getDao(
              NodeAuthorizationDao.class);
          NodeAuthorizationData data = new NodeAuthorizationData();
          data.setAction(permission.getActions());
          data.setNodeID(permission.getNode().getID());
          data.setPrincipalID(user.getName());
          data.setPrincipalType(user.getType());
          // Deletes the row matching action, node ID and principal name and type; the method
          // returns true whether or not such a row existed.
          dao.delete(data);
      }
      catch (Exception ex)
      {
        // Any exception, not only SQL ones, rolls back and is rethrown wrapped in JdbcException;
        // addMember, setInherit and clear handle failures the same way.
        factory.rollback();
        throw new JdbcException(ex);
      }
      finally
      {
        factory.close();
      }
      return true;
    }
    /**
     * 授权成员
     * @param member Principal
     * @return boolean  true 成功 false 失败
     */
    public boolean addMember(Principal member)
    {
        PassportIdentity user = (PassportIdentity)member;
        DaoFactory factory = manager.getDaoFactory();
        try
        {
            factory.open();
            NodeAuthorizationDao dao =
                (NodeAuthorizationDao) factory.getDao(
                NodeAuthorizationDao.class);
            //判断是否已经授权
             NodeAuthorizationData data = dao.findAuthorizationByPrincipal(permission.
                            getNode().getID(),
                    permission.
                    getActions(),
                    user.getName());
            // The duplicate check matches node ID, action and principal name but not principal
            // type; returning false here still passes through finally, which closes the factory
            // without creating a row.
            if(data != null) return false;
            data = new NodeAuthorizationData();
            data.setAction(permission.getActions());
            data.setNodeID(permission.getNode().getID());
            data.setPrincipalID(user.getName());
            data.setPrincipalType(user.getType());

            // Reached only when no row exists for this name, node and action, so this method never
            // adds a second row for the same principal.
            dao.create(data);
        }
        catch (Exception ex)
        {
            factory.rollback();
            throw new JdbcException(ex);
        }
        finally
        {
            factory.close();
        }
        return true;
    }
    /**
     * 判断是否是成员
     * @param member Principal
     * @return boolean
     */
    public boolean isMember(Principal member)
    {

        // Unlike addMember and removeMember this accepts any Principal, since only its name is
        // used in the lookup.
        DaoFactory factory = manager.getDaoFactory();
        try
        {
            factory.open();
            NodeAuthorizationDao dao =
                (NodeAuthorizationDao) factory.getDao(
                NodeAuthorizationDao.class);
             NodeAuthorizationData data = dao.findAuthorizationByPrincipal(permission.
                            getNode().getID(),
                    permission.
                    getActions(),
                    member.getName());
            if(data == null)
            {
            	return false;
            }

        }
        catch (SQLException ex)
        {
            throw new JdbcException(ex);
        }
        finally
        {
            factory.close();
        }
        return true;
    }

    /**
     * 返回成员的定额,如果不是成员则返回-1
     * @param member Principal
     * @return int
     */
    public int getQuota(Principal member)
    {

        DaoFactory factory = manager.getDaoFactory();
        try
        {
            factory.open();
            NodeAuthorizationDao dao =
                (NodeAuthorizationDao) factory.getDao(
                NodeAuthorizationDao.class);
             NodeAuthorizationData data = dao.findAuthorizationByPrincipal(permission.
                            getNode().getID(),
                    permission.
                    getActions(),
                    member.getName());
            if(data == null)
            {
              // A missing row yields -1, so a non-member can be told apart from a member whose
              // stored quota is 0.
              return -1;
            }
            return data.getQuota();
        }
        catch (SQLException ex)
        {
            throw new JdbcException(ex);
        }
        finally
        {
            factory.close();
        }

    }

    /**
     * 同 members()
     * @return Enumeration
     */
    public Enumeration getMembers()
    {
      return members();
    }

    /**
     * 返回所有成员
     * @return Enumeration
     */
    public Enumeration members()
    {
      DaoFactory factory = manager.getDaoFactory();

      try
      {
        factory.open();
        NodeAuthorizationDao dao =
              (NodeAuthorizationDao) factory.getDao(
              NodeAuthorizationDao.class);
         // Fetches every row for this node and action, then resolves each principal ID through the
         // manager; IDs the manager returns null for are skipped, so the enumeration can be
         // shorter than the row count.
         NodeAuthorizationData[] principalIds = dao.findPrincipalByAuthorization(permission.
            getNode().getID(),permission.getActions());
         PassportIdentity member = null;
         Vector v = new Vector();
         if(principalIds != null && principalIds.length > 0)
         {
           for(int i=0;i<principalIds.length;i++)
           {
             member = manager.getPrincipal(principalIds[i].getPrincipalID());
             if(member != null)
             {
               v.add(member);
             }
           }
         }
        // The Vector is built fresh on each call, so the enumeration is a snapshot unaffected by
        // later grants or removals.
        return v.elements();
      }
      catch (SQLException ex)
      {
        throw new JdbcException(ex);
      }
      finally
      {
        factory.close();
      }

    }

    /**
     *不实现
     * @param principal Principal
     * @return Enumeration
     */
    public Enumeration members(Principal principal)
    {
        // Returns null for every argument, so callers must check for null before enumerating.
        return null;
    }

    /**
   * 设置是否向下继承
   * @param inherit boolean
   */
  public void setInherit(boolean inherit)
  {
    // Calling isInherit may first read the database to fill the cache; an unchanged value then
    // returns without writing anything.
    if(inherit == isInherit()) return;

    DaoFactory factory = manager.getDaoFactory();
    try
    {
      factory.open();
      NodeAuthorizationDao dao =
            (NodeAuthorizationDao) factory.getDao(
            NodeAuthorizationDao.class);

      NodeAuthorizationData data = new NodeAuthorizationData();
      data.setAction(permission.getActions());
      data.setNodeID(permission.getNode().getID());
      // The marker row uses the fixed principal ID VIP and type VIPTYPE, so the same lookup that
      // isInherit performs will find it.
      data.setPrincipalID(VIP);
      data.setPrincipalType(VIPTYPE);
      if(inherit == false)
      {
        // Turning inheritance off inserts the marker row and caches state 2.
        dao.create(data);
        isInherit = 2;
      }
      else
      {
        // Turning inheritance on first deletes every row for this node and action, member grants
        // included, then deletes the marker row by its exact fields; the cache becomes 1.
        dao.deleteByNodeAndAction(data.getNodeID(),data.getAction());
        dao.delete(data);
        isInherit = 1;
      }
    }

    catch (Exception ex)
    {
      // The cache is written only after the DAO calls return, so on an exception it keeps its
      // previous value.
      factory.rollback();
      throw new JdbcException(ex);

    }
    finally
    {
      factory.close();
    }

  }
  /**
   * 判断是否向下继承
   * @return boolean
   */
  public boolean isInherit()
  {
    // Only state 0 reaches the database; once 1 or 2 is cached, the answer is returned without a
    // query.
    if(isInherit == 1)
      return true;
    else if(isInherit == 2)
      return false;
    else if(isInherit == 0)
    {
      DaoFactory factory = manager.getDaoFactory();
      try
      {
        factory.open();

        NodeAuthorizationDao dao =
              (NodeAuthorizationDao) factory.getDao(
              NodeAuthorizationDao.class);
        NodeAuthorizationData data = dao.findAuthorizationByPrincipal(permission.
            getNode().getID(),
            permission.
            getActions(),
            VIP);
        // No marker row means the grant inherits; for example, a node and action with no VIP row
        // caches 1 and returns true.
        if(data == null)
        {
          isInherit = 1;
          return true;
        }
        else
        {
          isInherit = 2;
          return false;
        }

      }
      catch(SQLException ex)
      {
        throw new JdbcException(ex);
      }
      finally
      {
        factory.close();
      }


    }
    // Reached only if the field holds a value other than 0, 1 or 2, which no code in this class
    // assigns.
    return true;
  }
  /**
   * 删除所有成员
   */
  public void clear()
  {
    DaoFactory factory = manager.getDaoFactory();
    try
    {
      factory.open();
      NodeAuthorizationDao dao =
            (NodeAuthorizationDao) factory.getDao(
            NodeAuthorizationDao.class);
      // Rows are removed by node and action only, the marker row included, so it inherits again.
      dao.deleteByNodeAndAction(permission.getNode().getID(),permission.getActions());
      isInherit = 1;
    }
    catch(Exception ex)
    {
      // A failure rolls back and leaves the cached inheritance state unchanged, since the state is
      // set only after the delete returns.
      factory.rollback();
      throw new JdbcException(ex);
    }
    finally
    {
      factory.close();
    }
  }

    /**
     * The node and action pair that every query and every row written by this class is keyed on.
     */
    private NodePermission permission;

    private SecurityManagerExt manager;
    /**
     * Principal ID of the marker row; its presence for a node and action means the grant does not
     * inherit.
     */
    private static final String VIP = "vip";
    private static final int VIPTYPE = 0;
  /**
   * Cached inheritance state: 0 not yet read, 1 inherits, 2 does not. It is per instance, so
   * writes made through another instance are not seen once this holds 1 or 2.
   */
  private int isInherit = 0;
}
