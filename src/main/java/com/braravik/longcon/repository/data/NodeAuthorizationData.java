/*
 * Mutable bean carrying one authorization row between the DAOs and their callers; there is no
 * behaviour beyond getters and setters, and fields never set stay null for the strings and 0 for
 * principalType and quota.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * One grant of an action on a node to a principal (a NODE_AUTHORIZATION row).
 */
public class NodeAuthorizationData implements Data {

    private static final long serialVersionUID = 8842514861359412280L;
    private String principalID;
    private int principalType;
    private String nodeID;
    private String action;
    /**
     * Unset, quota reads as 0, which can't be told apart from a stored 0.
     */
    private int quota;

    public String getPrincipalID() {
        return principalID;
    }

    public void setPrincipalID(String principalID) {
        this.principalID = principalID;
    }

    public int getPrincipalType() {
        return principalType;
    }

    public void setPrincipalType(int principalType) {
        this.principalType = principalType;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }
}
