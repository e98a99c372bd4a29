/*
 * A permission collection that holds nothing and grants everything: add discards its argument,
 * elements returns null, and implies answers true for every permission passed to it.
 */
package com.braravik.longcon.security.impl;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;

/**
 * <p>Title: PermissionCollectionImpl </p>
 * <p>Description:权限模式集合,该集合模式总是返回超级许可 </p>
 */

public class PermissionCollectionImpl extends PermissionCollection
{

    public PermissionCollectionImpl()
    {

    }
    public void add(Permission permission)
    {

    }
    public Enumeration elements()
    {
        return null;
    }
    public boolean implies(Permission permission)
    {
        return true;
    }
    private static final long serialVersionUID =   1757180622653302899L;


}
