/*
 * Holds one node definition as NodeDefinitionManagerImpl loads it: its identifier, its super
 * definition object, and a map from property identifier to property definition with inherited
 * entries already merged in. Property lookups and isNodeType are answered in memory from that map
 * and the super chain. getInheritDefinitions goes back to the manager, which queries the database.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeDefinitionIterator;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.data.PropertyDefinitionData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node definition: the property definitions of its super definition, then its own, which
 * replace inherited ones of the same identifier.
 */
public class NodeDefinitionImpl implements NodeDefinition {

    private NodeDefinitionManagerImpl manager;
    private String id;
    private NodeDefinitionImpl superDefinition;
    /**
     * LinkedHashMap keeps insertion order: with inherited a, b and own b, c, iteration gives a, b,
     * c, and b keeps its inherited place while holding the own definition, since put on an
     * existing key doesn't move it.
     */
    private Map<String, PropertyDefinition> properties = new LinkedHashMap<String, PropertyDefinition>();

    NodeDefinitionImpl(NodeDefinitionManagerImpl manager, String id,
            NodeDefinitionImpl superDefinition, PropertyDefinitionData[] properties) {
        this.manager = manager;
        this.id = id;
        this.superDefinition = superDefinition;
        if (superDefinition != null) {
            // This needs the super already built; the copy is shallow, so inherited entries are
            // the super's own objects.
            this.properties.putAll(superDefinition.properties);
        }
        for (PropertyDefinitionData data : properties) {
            // Type FIX gets a ChildNodeDefinitionImpl, every other type a PropertyDefinitionImpl;
            // among own entries sharing a PKID, the last one wins.
            this.properties.put(data.getPKID(), data.getType() == PropertyType.FIX
                    ? new ChildNodeDefinitionImpl(this, data) : new PropertyDefinitionImpl(this, data));
        }
    }

    NodeDefinitionManagerImpl getManager() {
        return manager;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public PropertyDefinition getPropertyDefinition(String id) {
        return properties.get(id);
    }

    @Override
    public NodeDefinitionIterator getInheritDefinitions(boolean recursive) {
        return manager.getInheritDefinitions(this, recursive);
    }

    @Override
    public NodeDefinition getSuperDefinition() {
        return superDefinition;
    }

    @Override
    public Iterator<PropertyDefinition> propertyDefinitions() {
        return properties.values().iterator();
    }

    @Override
    public boolean isNodeType(String definitionId) {
        // Climbs the super chain one definition at a time; a null definitionId matches no
        // identifier and gives false.
        return id.equals(definitionId)
                || (superDefinition != null && superDefinition.isNodeType(definitionId));
    }
}
