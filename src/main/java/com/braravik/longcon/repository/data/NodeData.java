/*
 * Mutable bean for one node row; NodeImpl keeps the instance it was built with and answers getID
 * and getParent from it.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * The stored columns of a node (a NODE row).
 */
public class NodeData implements Data {

    private static final long serialVersionUID = 968196408185819179L;
    private String pkid;
    /**
     * Null marks a node without parent; NodeImpl.getParent then returns null without any lookup.
     */
    private String parentID;
    private String name;
    /**
     * NodeImpl lists children ordered by the ORDERNO column; if never set, this stays 0.
     */
    private long orderNo;

    public String getPKID() {
        return pkid;
    }

    public void setPKID(String pkid) {
        this.pkid = pkid;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(long orderNo) {
        this.orderNo = orderNo;
    }
}
