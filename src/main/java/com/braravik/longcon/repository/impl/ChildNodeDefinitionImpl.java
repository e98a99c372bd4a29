/*
 * Adds to a property definition the lookup of the node definition that its reference type names.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.ChildNodeDefinition;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.data.PropertyDefinitionData;

/**
 * A child-node property (type 0): its reference type names the definition of the child nodes.
 */
public class ChildNodeDefinitionImpl extends PropertyDefinitionImpl implements ChildNodeDefinition {

    ChildNodeDefinitionImpl(NodeDefinitionImpl declaringDefinition, PropertyDefinitionData data) {
        super(declaringDefinition, data);
    }

    @Override
    public NodeDefinition getNodeDefinition() {
        // The constructor only accepts a NodeDefinitionImpl as declaring definition, and the cast
        // relies on getDeclaringNodeDefinition returning that one. Each call reads the database
        // afresh and gives null when no definition has that identifier.
        return ((NodeDefinitionImpl) getDeclaringNodeDefinition()).getManager()
                .getDefinition(getReferenceType());
    }
}
