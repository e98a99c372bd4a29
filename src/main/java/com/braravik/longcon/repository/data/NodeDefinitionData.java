/*
 * Mutable bean for one node definition row, read by NodeDefinitionManagerImpl.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * The stored columns of a node definition (a NODE_DEFINITION row).
 */
public class NodeDefinitionData implements Data {

    private static final long serialVersionUID = -3620846725147711583L;
    private String pkid;
    /**
     * NodeDefinitionManagerImpl.load stops climbing the super chain at a null superID.
     */
    private String superID;

    public String getPKID() {
        return pkid;
    }

    public void setPKID(String pkid) {
        this.pkid = pkid;
    }

    public String getSuperID() {
        return superID;
    }

    public void setSuperID(String superID) {
        this.superID = superID;
    }
}
