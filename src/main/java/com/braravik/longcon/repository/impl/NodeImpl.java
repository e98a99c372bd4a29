/*
 * Wraps one NodeData row and answers everything else about the node by reading the database on
 * each call. The definitions come from NodeDao.findTypes, their objects from the repository's
 * definition manager, the children from an iterator over two queries, and references from
 * ReferenceValueDao. Besides the row, nothing is kept in the object, so getProperty and isNodeType
 * open fresh DAO factories every time. Property writes go through PropertyImpl.store in one
 * factory that is rolled back on failure and always closed.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.SQLParameter;
import com.braravik.common.util.ListRangeIterator;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyIterator;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.RepositoryException;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalNode;
import com.braravik.longcon.repository.dao.NodeDao;
import com.braravik.longcon.repository.dao.ReferenceValueDao;
import com.braravik.longcon.repository.data.NodeData;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the repository. Its definition is the first one NODE_TYPE gives it; the root node
 * has none, and so no properties.
 */
public class NodeImpl implements InternalNode {

    /**
     * Both queries take the node identifier as their only parameter; getNodes hands them to the
     * iterator together.
     */
    private static final String SQL_SELECT_CHILDREN =
        "select * from NODE where PARENT_ID=? order by ORDERNO";

    private static final String SQL_COUNT_CHILDREN = "select count(*) from NODE where PARENT_ID=?";

    private RepositoryImpl repository;
    /**
     * Read once when the object is built; getID and getParent answer from it, so later changes to
     * the node row aren't seen.
     */
    private NodeData data;

    NodeImpl(RepositoryImpl repository, NodeData data) {
        this.repository = repository;
        this.data = data;
    }

    @Override
    public String getID() {
        return data.getPKID();
    }

    @Override
    public Node getParent() {
        return data.getParentID() == null ? null : repository.getNode(data.getParentID());
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    /**
     * Returns the property, null if the definition of the node has no such property.
     */
    @Override
    public Property getProperty(String id) {
        // Only the first definition is used here, while isNodeType tries them all; no type, no
        // definition or no such property identifier each give null.
        String[] types = getTypes();
        NodeDefinition definition = types.length == 0 ? null
                : repository.getDefinitionManager().getDefinition(types[0]);
        PropertyDefinition propertyDefinition = definition == null ? null
                : definition.getPropertyDefinition(id);
        // A new PropertyImpl is built on every call.
        return propertyDefinition == null ? null
                : new PropertyImpl(repository, this, propertyDefinition);
    }

    /**
     * Replaces the values of a property with the given ones, read as values of the type; null
     * strings are left out.
     */
    @Override
    public void setProperty(String id, String[] values, int type) {
        // Null entries are dropped, so {"a", null, "b"} stores two values and an array of only
        // nulls stores none; a null array throws NullPointerException.
        List<Value> list = new ArrayList<Value>();
        for (String value : values) {
            if (value != null) {
                list.add(repository.getValueFactory().createValue(value, type));
            }
        }
        // Values are converted before the factory opens, so a failure in createValue happens
        // before any database work.
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            PropertyImpl.store(factory, getID(), id, type, list.toArray(new Value[list.size()]));
        } catch (SQLException e) {
            // The rollback comes before rethrowing so that whatever store wrote through this
            // factory is undone; close in finally runs either way.
            factory.rollback();
            throw new DatabaseException(e);
        } catch (IOException e) {
            factory.rollback();
            // Only the message of the IOException is carried over into the RepositoryException.
            throw new RepositoryException(e.getMessage());
        } finally {
            factory.close();
        }
    }

    /**
     * Returns the child nodes in the order they were added.
     */
    @Override
    public NodeIterator<Node> getNodes() {
        // The identifier is bound as VARCHAR to the PARENT_ID of both the select and the count.
        return new NodeIteratorImpl<Node>(repository,
                new SQLParameter[] {new SQLParameter(Types.VARCHAR, getID())},
                SQL_SELECT_CHILDREN, SQL_COUNT_CHILDREN);
    }

    /**
     * Adds a child node of the definition, null if there is no definition.
     */
    @Override
    public Node addNode(NodeDefinition definition, String name) {
        // The child is added under this node's identifier with the definition's identifier; a null
        // definition adds nothing.
        return definition == null ? null : repository.addNode(getID(), definition.getID(), name);
    }

    @Override
    public PropertyIterator<Property> getReferences() {
        String[][] found;
        // This factory is closed before any node is loaded; getNode and getProperty then open
        // factories of their own.
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            found = ((ReferenceValueDao) factory.getDao(ReferenceValueDao.class))
                    .findReferences(getID());
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
        List<Property> references = new ArrayList<Property>();
        // Each pair is {referring node id, property id}; a pair is dropped when the node can't be
        // loaded or its first definition lacks the property, so the iterator may hold fewer
        // entries than found.
        for (String[] reference : found) {
            Node node = repository.getNode(reference[0]);
            Property property = node == null ? null : node.getProperty(reference[1]);
            if (property != null) {
                references.add(property);
            }
        }
        return new References(references);
    }

    @Override
    public boolean isNodeType(String definitionId) {
        // Every definition of the node is tried, each along its own super chain, and the first
        // match returns true.
        for (String type : getTypes()) {
            NodeDefinition definition = repository.getDefinitionManager().getDefinition(type);
            if (definition != null && definition.isNodeType(definitionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the identifiers of the definitions of the node.
     */
    private String[] getTypes() {
        // One read per call; an empty array leaves the node without a definition, so getProperty
        // returns null for every identifier.
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            return ((NodeDao) factory.getDao(NodeDao.class)).findTypes(getID());
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * The properties of other nodes that refer to a node.
     */
    private static class References extends ListRangeIterator<Property>
            implements PropertyIterator<Property> {

        References(List<Property> references) {
            super(references);
        }

        /**
         * Returns the node that holds the next referring property.
         */
        @Override
        public Node nextProperty() {
            // The iterator holds properties but hands out their holders, so callers walking it see
            // the referring nodes one by one.
            return next().getParent();
        }
    }
}
