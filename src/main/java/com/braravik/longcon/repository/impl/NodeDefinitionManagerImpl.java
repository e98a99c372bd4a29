/*
 * Builds node definitions straight from the database on every request, with nothing cached, so two
 * calls for the same identifier return two separate objects. getDefinition loads one definition
 * and, recursively, its super chain, all through one DAO factory that is closed before returning.
 * getInheritDefinitions walks the other way, from a definition down to those that name it as
 * super. In both, an SQLException from the DAOs is rethrown as DatabaseException, and the factory
 * is closed in every case.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.util.ListRangeIterator;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeDefinitionIterator;
import com.braravik.longcon.repository.NodeDefinitionManager;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.dao.NodeDefinitionDao;
import com.braravik.longcon.repository.data.NodeDefinitionData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the node definitions of a repository from the database, each time they are asked for.
 */
public class NodeDefinitionManagerImpl implements NodeDefinitionManager {

    private InternalRepository repository;

    NodeDefinitionManagerImpl(InternalRepository repository) {
        this.repository = repository;
    }

    InternalRepository getRepository() {
        return repository;
    }

    /**
     * Returns a definition with its super definitions and property definitions, null if there
     * is none.
     */
    @Override
    public NodeDefinition getDefinition(String id) {
        // One factory serves the whole recursive load, so the chain is read through a single
        // opened factory.
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            return load((NodeDefinitionDao) factory.getDao(NodeDefinitionDao.class), id);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    private NodeDefinitionImpl load(NodeDefinitionDao dao, String id) throws SQLException {
        NodeDefinitionData data = dao.findByID(id);
        if (data == null) {
            return null;
        }
        // Supers are built first because the NodeDefinitionImpl constructor copies the super's
        // property map; for C extends B extends A, load(C) reaches A, then builds A, B and C in
        // that order. A superID naming no row leaves superDefinition null, so the definition is
        // built as if it had no super.
        NodeDefinitionImpl superDefinition = data.getSuperID() == null ? null
                : load(dao, data.getSuperID());
        // A missing row gives null above, before findProperties is ever called.
        return new NodeDefinitionImpl(this, id, superDefinition, dao.findProperties(id));
    }

    /**
     * Returns the definitions whose super definition is the given one, and theirs in turn when
     * recursive.
     */
    NodeDefinitionIterator getInheritDefinitions(NodeDefinitionImpl definition, boolean recursive) {
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            // The whole list is filled before the factory closes, so the iterator returned needs
            // no database access.
            List<NodeDefinition> result = new ArrayList<NodeDefinition>();
            collect((NodeDefinitionDao) factory.getDao(NodeDefinitionDao.class), definition,
                    recursive, result);
            return new DefinitionIterator(result);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    private void collect(NodeDefinitionDao dao, NodeDefinitionImpl definition, boolean recursive,
            List<NodeDefinition> result) throws SQLException {
        // Depth first, each child added before its own children: with B and C under A and D under
        // B, recursive gives B, D, C and non-recursive gives B, C.
        for (String id : dao.findBySuperID(definition.getID())) {
            // The given object becomes the child's super instead of a fresh load, so the child
            // inherits exactly its property map.
            NodeDefinitionImpl inherit = new NodeDefinitionImpl(this, id, definition,
                    dao.findProperties(id));
            result.add(inherit);
            if (recursive) {
                collect(dao, inherit, true, result);
            }
        }
    }

    private static class DefinitionIterator extends ListRangeIterator<NodeDefinition>
            implements NodeDefinitionIterator {

        DefinitionIterator(List<NodeDefinition> definitions) {
            super(definitions);
        }

        @Override
        public NodeDefinition nextDefinition() {
            // Only names next() the way NodeDefinitionIterator asks.
            return next();
        }
    }
}
