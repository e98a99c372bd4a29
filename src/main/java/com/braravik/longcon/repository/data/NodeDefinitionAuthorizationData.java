/*
 * Mutable bean carrying one authorization row for a node definition between the DAOs and their
 * callers; it only stores what its setters are given, and fields never set stay null, or 0 for
 * principalType.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * One grant of an action on a node definition to a principal (a NODE_DEFINITION_AUTHORIZATION
 * row).
 */
public class NodeDefinitionAuthorizationData implements Data {

    private static final long serialVersionUID = 3741603982383516983L;
    private String principalID;
    private int principalType;
    /**
     * Holds a definition identifier, which is why this bean has no nodeID unlike the node
     * authorization.
     */
    private String definitionID;
    private String action;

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

    public String getDefinitionID() {
        return definitionID;
    }

    public void setDefinitionID(String definitionID) {
        this.definitionID = definitionID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
