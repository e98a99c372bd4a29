package com.braravik.longcon.security.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.NodeIteratorWrapper;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.Organization;
import com.braravik.longcon.security.OrganizationIterator;
import com.braravik.longcon.security.ext.SecurityManagerExt;

/**
 * <p>Title: Basic Organization Iterator</p>
 * <p>Description: 基本的 Organization Iterator</p>
 */

public class BasicOrganizationIterator extends NodeIteratorWrapper<Organization> implements OrganizationIterator {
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
    public BasicOrganizationIterator(SecurityManagerExt provider, Repository repository, NodeIterator nodes) {
        // Position, size and hasNext come from the wrapped node iterator.
        super(nodes);
        this.provider = provider;
        this.repository = repository;
    }

    /**
     * 取得下一个 Organization
     *
     * @return 下一个 Organization
     */
    public Organization next() {
        // Both next() and nextOrganization() consume the same underlying node.
        return nextOrganization();
    }

    /**
     * 取得下一个Organization
     *
     * @return 下一个Organization
     */
    public Organization nextOrganization() {
        Node node = nextNode();
        // A new PassportPrincipalImpl is built for every node, so two calls never return the same
        // object.
        return new PassportPrincipalImpl(node, provider);
    }
}
