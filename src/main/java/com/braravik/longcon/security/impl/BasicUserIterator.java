package com.braravik.longcon.security.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.NodeIteratorWrapper;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.User;
import com.braravik.longcon.security.UserIterator;
import com.braravik.longcon.security.ext.SecurityManagerExt;

/**
 * <p>Title: Basic User Iterator</p>
 * <p>Description: 基本的 User Iterator</p>
 */

public class BasicUserIterator extends NodeIteratorWrapper<User> implements UserIterator {
    /** Security Manager                              * */
    protected SecurityManagerExt provider;

    /** 资源仓库                             * */
    protected Repository repository;

    /**
     * 根据参数构造新对象
     *
     * @param provider   Security Manager
     * @param repository 资源仓库
     * @param nodes      结点的 Iterator
     */

    public BasicUserIterator(SecurityManagerExt provider, Repository repository, NodeIterator nodes) {
        // Position, size and hasNext come from the wrapped node iterator.
        super(nodes);
        this.provider = provider;
        this.repository = repository;
    }

    /**
     * 取得下一个 User
     *
     * @return 下一个 User
     */

    public User next() {
        // Both next() and nextUser() consume the same underlying node.
        return nextUser();
    }

    /**
     * 取得下一个 User
     *
     * @return 下一个 User
     */

    public User nextUser() {
        Node node = nextNode();
        // A new PassportPrincipalImpl is built for every node. This is the same class that
        // BasicOrganizationIterator returns.
        return new PassportPrincipalImpl(node, provider);
    }

}
