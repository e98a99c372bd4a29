/*
 * Keeps the node-definition permissions held by one principal, mirrored between an in-memory
 * Vector and authorization rows reached through a NodeDefinitionAuthorizationDao from the security
 * manager's DAO factory. add and remove change the Vector and then write or delete the matching
 * row, keyed by action, definition ID, principal name and principal type. elements fills the
 * Vector from the database on its first successful call and serves the cached Vector afterwards;
 * implies and filter both go through elements, so either may trigger that load. getPermission
 * skips the Vector and asks the database directly, and each database method opens the factory and
 * closes it in a finally block.
 */
package com.braravik.longcon.security.permission;

import com.braravik.common.dao.DaoException;
import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.dao.NodeDefinitionAuthorizationDao;
import com.braravik.longcon.repository.data.NodeDefinitionAuthorizationData;
import com.braravik.longcon.security.NodeDefinitionPermission;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>Title: DefinitionPermissionCollection </p>
 * <p>Description: 节点模式权利集合 </p>
 */

public class DefinitionPermissionCollection extends PermissionCollection
{
    private static final long serialVersionUID = 3643826238098983457L;

    /**
     * 构造函数
     * @param provider SecurityManagerExt
     * @param repository Repository
     * @param principal Principal
     */
    public DefinitionPermissionCollection(SecurityManagerExt provider, Repository
                                          repository, Principal principal)
    {
        this.provider = provider;
        this.repository = repository;
        // The principal must be a PassportIdentity because its name and type go into each stored
        // row; any other Principal fails this cast with a ClassCastException.
        this.principal = (PassportIdentity)principal;
        collection = new Vector();
    }

    /**
     * 向集合增加一个权限
     * @param permission Permission
     */
    public void add(Permission permission)
    {
        // The Vector changes first and the database row follows, and a failure in the write does
        // not undo the Vector change. The argument must be a NodeDefinitionPermission or the casts
        // below throw ClassCastException.
        collection.add(permission);
        //保存到数据库中
        DaoFactory factory = provider.getDaoFactory();
        try
        {
            factory.open();
            NodeDefinitionAuthorizationDao dao =
                (NodeDefinitionAuthorizationDao) factory.getDao(
                NodeDefinitionAuthorizationDao.class);
            NodeDefinitionAuthorizationData data = new
                NodeDefinitionAuthorizationData();
            // The row records the permission's action string, the ID of its node definition, and
            // the principal's name and type; remove builds the same four fields to find the row to
            // delete.
            data.setAction( ( (NodeDefinitionPermission) permission).getActions());
            data.setDefinitionID( ( (NodeDefinitionPermission) permission).
                                 getNodeDefinition().
                                 getID());
            data.setPrincipalID(principal.getName());
            data.setPrincipalType(principal.getType());
            dao.create(data);
        }
        catch (SQLException ex)
        {
            // SQL failures roll back and are rethrown wrapped in JdbcException, while a
            // DaoException rolls back and propagates unchanged; the finally block closes the
            // factory on every path.
            factory.rollback();
            throw new JdbcException(ex);
        }
        catch (DaoException ex)
        {
            factory.rollback();
            throw ex;
        }
        finally
        {
            factory.close();
        }

    }

    /**
     * 从集合中删除一个权利
     * @param permission Permission
     */
    public void remove(Permission permission)
    {
        // Vector.remove drops the first element equal to the argument and does nothing if none
        // matches; the database delete below runs either way.
        collection.remove(permission);

        //保存到数据库中
        DaoFactory factory = provider.getDaoFactory();
        try
        {
            factory.open();
            NodeDefinitionAuthorizationDao dao =
                (NodeDefinitionAuthorizationDao) factory.getDao(
                NodeDefinitionAuthorizationDao.class);
            NodeDefinitionAuthorizationData data = new
                NodeDefinitionAuthorizationData();
            data.setAction( ( (NodeDefinitionPermission) permission).getActions());
            data.setDefinitionID( ( (NodeDefinitionPermission) permission).
                                 getNodeDefinition().
                                 getID());
            data.setPrincipalID(principal.getName());
            data.setPrincipalType(principal.getType());
            // The DAO locates the row to delete from the four fields set above, the same ones add
            // writes.
            dao.delete(data);
        }
        catch (SQLException ex)
        {
            factory.rollback();
            throw new JdbcException(ex);
        }
        catch (DaoException ex)
        {
            factory.rollback();
            throw ex;
        }
        finally
        {
            factory.close();
        }
    }
    /**
     * 取得权限集合
     * @return Enumeration
     */
    public Enumeration elements()
    {
        // The list is a lazy cache, loaded from the database once; the load replaces what add()
        // cached before, since add() also stores its rows.
        if (loaded)
            return collection.elements();
        else
        {
            DaoFactory factory = provider.getDaoFactory();
            try
            {
                factory.open();
                NodeDefinitionAuthorizationDao dao =
                    (NodeDefinitionAuthorizationDao)
                    factory.getDao(NodeDefinitionAuthorizationDao.class);

              // Rows are looked up by principal name only; the principal type plays no part in
              // this query.
              NodeDefinitionAuthorizationData[] datas = dao.findByPrincipal(principal.getName());
              collection.clear();
            if (datas != null && datas.length > 0)
            {
                for (int i = 0; i < datas.length; i++)
                {
                    // Each row's definition ID is resolved through the repository's definition
                    // manager and paired with the row's action, so a row holding definition ID D
                    // and action A becomes a NodeDefinitionPermission for definition D with action
                    // A.
                    NodeDefinition node = repository.getDefinitionManager().
                        getDefinition(datas[i].getDefinitionID());
                    NodeDefinitionPermission permission = new
                        NodeDefinitionPermission(node, datas[i].getAction());
                    collection.add(permission);
                }
            }
            // loaded is set only after every row is rebuilt, so a SQLException leaves it false and
            // the next call retries the load; this read path does no rollback on failure.
            loaded = true;

            }
            catch (SQLException ex)
            {
                throw new JdbcException(ex);
            }
            finally
            {
                factory.close();
            }

           return collection.elements();
        }

    }
    /**
     * 判定权限集合是否暗示了某个权限
     * @param permission Permission
     * @return boolean
     */
    public boolean implies(Permission permission)
    {
        // Triggers the lazy load if needed, then scans in order and returns true on the first
        // stored permission that implies the argument; an empty collection yields false. Whenever
        // at least one permission is stored, the argument must be a NodeDefinitionPermission or
        // the cast throws.
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            NodeDefinitionPermission p = (NodeDefinitionPermission) e.nextElement();
            if (p.implies( (NodeDefinitionPermission) permission)
               )
                return true;
        }
        return false;
    }

    /**
     * 按定义过滤权限
     * @param node NodeDefinition
     */
    public Enumeration filter(NodeDefinition node)
    {
        // Matches by equal definition IDs, so a different NodeDefinition object with the same ID
        // still matches; results go into a new Vector, so later add or remove calls do not change
        // the returned enumeration.
        Enumeration e = elements();
        Vector col = new Vector();
        while (e.hasMoreElements())
        {
          NodeDefinitionPermission perm = (NodeDefinitionPermission)e.nextElement();
          if(perm.getNodeDefinition().getID().equals(node.getID()))
            col.add(perm);
        }
        return col.elements();
    }
    /**
     * 取得一个指定定义类型的权限对象
     * @param node NodeDefinition
     * @return NodeDefinitionPermission
     */
    public NodeDefinitionPermission getPermission(NodeDefinition node,
                                                  String action)
    {
        // Queries the database for a row with this definition ID, action and principal name,
        // ignoring the cached Vector and the loaded flag.
        DaoFactory factory = provider.getDaoFactory();
        try
        {
            factory.open();
            NodeDefinitionAuthorizationDao dao =
               (NodeDefinitionAuthorizationDao) factory.getDao(
               NodeDefinitionAuthorizationDao.class);
           NodeDefinitionAuthorizationData data = dao.
               findAuthorizationByPrincipal( node.getID(), action, principal.getName());
           // No matching row means the principal lacks this permission, signalled by null rather
           // than an exception.
           if(data == null) return null;
           // The returned permission takes its action from the stored row, not from the action
           // argument.
           return new NodeDefinitionPermission(node,data.getAction());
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
     * Supplies the DAO factory used by every database method in this class.
     */
    private SecurityManagerExt provider;
    /**
     * Used only by elements, to turn stored definition IDs back into NodeDefinition objects.
     */
    private Repository repository;
    private PassportIdentity principal;
    /**
     * In-memory permissions; holds the full stored set only once loaded is true.
     */
    private Vector collection;
    /**
     * False until elements completes a database load, and stays true afterwards for this instance.
     */
    private boolean loaded;
}
