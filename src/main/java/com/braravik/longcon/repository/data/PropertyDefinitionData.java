/*
 * Mutable bean for one property definition row, turned into property definition objects by
 * NodeDefinitionImpl.
 */
package com.braravik.longcon.repository.data;

import com.braravik.common.dao.Data;

/**
 * The stored columns of a property definition (a PROPERTY_DEFINITION row).
 */
public class PropertyDefinitionData implements Data {

    private static final long serialVersionUID = 5571580134470969327L;
    /**
     * Serves as the property identifier: NodeDefinitionImpl keys its map by it, and
     * OracleReferenceValueDao passes it to QName.encode to find the property's table.
     */
    private String pkid;
    /**
     * NodeDefinitionImpl compares it with PropertyType.FIX to choose ChildNodeDefinitionImpl.
     */
    private int type;
    /**
     * ChildNodeDefinitionImpl resolves it as a node definition identifier.
     */
    private String referenceType;
    private String defaultValue;

    public String getPKID() {
        return pkid;
    }

    public void setPKID(String pkid) {
        this.pkid = pkid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
