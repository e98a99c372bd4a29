/*
 * Forwards Repository calls to whatever repository the subclass returns from getRepository, looked
 * up again on each call.
 */
package com.braravik.longcon.repository;

public abstract class RepositoryWrapper implements Repository {
    public RepositoryWrapper() {
    }

    /**
     * Called once per forwarded call, so it must not return null; getNodeByPath, removeNodes and
     * getIndexedNodes are not forwarded here, so concrete subclasses implement them.
     */
    public abstract Repository getRepository();

    public boolean delete(Node node) {
        return getRepository().delete(node);
    }

    public Node getNode(String nodeId) {
        return getRepository().getNode(nodeId);
    }

    public QueryManager getQueryManager() {
        return getRepository().getQueryManager();
    }

    public Node getRootNode() {
        return getRepository().getRootNode();
    }

    public ValueFactory getValueFactory() {
        return getRepository().getValueFactory();
    }

    public NodeDefinitionManager getDefinitionManager() {
        return getRepository().getDefinitionManager();
    }
}
