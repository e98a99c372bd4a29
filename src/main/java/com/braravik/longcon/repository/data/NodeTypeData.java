/*
 * Mutable bean linking one node identifier to one definition identifier.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * Links a node to its node definition (a NODE_TYPE row).
 */
public class NodeTypeData implements Data {

    private static final long serialVersionUID = 7674918311415852851L;
    private String pkid;
    /**
     * A node may have several such links; NodeImpl uses the first for getProperty and all of them
     * for isNodeType.
     */
    private String definition;

    public String getPKID() {
        return pkid;
    }

    public void setPKID(String pkid) {
        this.pkid = pkid;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
