/*
 * Decorates a node by passing every call to the wrapped node unchanged, so a subclass overrides
 * only the methods whose behaviour it wants to change. It adds getName, which answers with the
 * identifier. The wrapped node is kept as given, so a null node fails with NullPointerException at
 * the first forwarded call, not at construction.
 */
package com.braravik.longcon.repository;

/**
 * Forwards every Node call to the wrapped node.
 */
public class NodeWrapper implements Node {

    /**
     * The wrapped node.
     */
    protected Node node;

    public NodeWrapper(Node node) {
        this.node = node;
    }

    /**
     * The name of a wrapped principal is its identifier.
     */
    public String getName() {
        return node.getID();
    }

    @Override
    public String getID() {
        return node.getID();
    }

    @Override
    public Node getParent() {
        return node.getParent();
    }

    @Override
    public Repository getRepository() {
        return node.getRepository();
    }

    @Override
    public Property getProperty(String id) {
        return node.getProperty(id);
    }

    @Override
    public void setProperty(String id, String[] values, int type) {
        node.setProperty(id, values, type);
    }

    @Override
    public NodeIterator<Node> getNodes() {
        return node.getNodes();
    }

    @Override
    public Node addNode(NodeDefinition definition, String name) {
        return node.addNode(definition, name);
    }

    @Override
    public PropertyIterator<Property> getReferences() {
        return node.getReferences();
    }

    @Override
    public boolean isNodeType(String definitionId) {
        return node.isNodeType(definitionId);
    }
}
