/*
 * Exposes one stored property definition row together with the node definition that declares it.
 * Identifier, type and reference type read straight through to the data. The default value is
 * turned into a Value through the value factory reached via the declaring definition's manager and
 * repository.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.data.PropertyDefinitionData;

/**
 * A property definition of a node definition.
 */
public class PropertyDefinitionImpl implements PropertyDefinition {

    private NodeDefinitionImpl declaringDefinition;
    private PropertyDefinitionData data;

    /**
     * Package-private, so instances come from this package, which holds the declaring definition
     * and the row.
     */
    PropertyDefinitionImpl(NodeDefinitionImpl declaringDefinition, PropertyDefinitionData data) {
        this.declaringDefinition = declaringDefinition;
        this.data = data;
    }

    @Override
    public String getID() {
        return data.getPKID();
    }

    @Override
    public int getType() {
        return data.getType();
    }

    /**
     * The identifier of the definition a reference refers to, or of the child nodes.
     */
    @Override
    public String getReferenceType() {
        return data.getReferenceType();
    }

    @Override
    public NodeDefinition getDeclaringNodeDefinition() {
        return declaringDefinition;
    }

    /**
     * The stored default value, if any, as the only one.
     */
    @Override
    public Value[] getDefaultValues() {
        // No stored default gives an empty array, never null.
        if (data.getDefaultValue() == null) {
            return new Value[0];
        }
        // A new Value is built on every call, converted according to the property's type code.
        return new Value[] {declaringDefinition.getManager().getRepository().getValueFactory()
                .createValue(data.getDefaultValue(), data.getType())};
    }
}
