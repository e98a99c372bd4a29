/*
 * Mutable bean carrying one quota row between the DAOs and their callers; nothing is checked, and
 * fields never set stay null for the strings and 0 for principalType and quota.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * The quota of a principal on a node (a NODE_QUOTA row).
 */
public class NodeQuotaData implements Data {

    private static final long serialVersionUID = 545363681616962640L;
    private String principalID;
    private int principalType;
    private String nodeID;
    /**
     * Taken as given; no values are checked here.
     */
    private String unit;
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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }
}
