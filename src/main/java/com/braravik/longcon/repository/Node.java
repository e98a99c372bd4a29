package com.braravik.longcon.repository;

/**
 * A node of the repository: an item with an identifier, a parent, properties and child nodes.
 */
public interface Node {

    /**
     * Returns the identifier of this node.
     *
     * @return the identifier
     */
    String getID();

    /**
     * Returns the parent of this node, null for the root node.
     *
     * @return the parent node
     */
    Node getParent();

    /**
     * Returns the repository this node belongs to.
     *
     * @return the repository
     */
    Repository getRepository();

    /**
     * Returns a property of this node.
     *
     * @param id the identifier of the property definition
     * @return the property
     */
    Property getProperty(String id);

    /**
     * Sets the values of a property of this node.
     *
     * @param id the identifier of the property definition
     * @param values the values as strings
     * @param type the property type, one of the constants of <code>PropertyType</code>
     */
    void setProperty(String id, String[] values, int type);

    /**
     * Returns the child nodes of this node.
     *
     * @return the child nodes
     */
    NodeIterator<Node> getNodes();

    /**
     * Adds a child node of the given definition.
     *
     * @param definition the definition of the new node
     * @param name the name of the new node
     * @return the new node
     */
    Node addNode(NodeDefinition definition, String name);

    /**
     * Returns the reference properties of other nodes that refer to this node.
     *
     * @return the referring properties
     */
    PropertyIterator<Property> getReferences();

    /**
     * Tells whether this node is of the given definition or of a definition derived from it.
     *
     * @param definitionId the identifier of the node definition
     * @return true if the node is of that type
     */
    boolean isNodeType(String definitionId);
}
