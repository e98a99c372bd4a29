/*
 * Backs the repository with a database. Every operation builds a fresh JdbcDaoFactory from the
 * data source and the dialect's DAO mapping, opens it, does its DAO calls, and closes it in
 * finally. Write operations roll the factory back when an SQLException occurs. Nodes form a tree
 * through parent IDs: paths are walked from the row findRoot returns, and deletion recurses depth
 * first through children, property values, access rules, type links and finally the node row.
 * setDataSource and setDao must both be called before init, because init reads the root through a
 * factory built from them.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.JdbcDaoProvider;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeDefinitionIterator;
import com.braravik.longcon.repository.NodeDefinitionManager;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.QueryManager;
import com.braravik.longcon.repository.ValidatorParser;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.core.QueryCreator;
import com.braravik.longcon.repository.dao.NodeAuthorizationDao;
import com.braravik.longcon.repository.dao.NodeDao;
import com.braravik.longcon.repository.data.NodeData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The repository over a database, a bean set up with <code>setDataSource</code>,
 * <code>setDao</code> (the dialect: "mysql", "oracle" or "sqlserver"),
 * <code>setQueryManager</code> and then <code>init</code>, which adds the root node to an empty
 * repository.
 */
public class RepositoryImpl implements InternalRepository {
    private static final Log log = LogFactory.getLog(RepositoryImpl.class);

    /**
     * Returned as is by getVersion.
     */
    private static final String VERSION = "1.0";

    /**
     * The nodes that have a definition: all but the root.
     */
    private static final String SQL_SELECT_INDEXED = "select c.* from NODE c where exists "
        + "(select * from NODE_TYPE y where y.PKID=c.PKID) order by c.ORDERNO desc";

    /**
     * Must keep the same where clause as SQL_SELECT_INDEXED so that getSize agrees with the number
     * of nodes the iterator returns.
     */
    private static final String SQL_COUNT_INDEXED = "select count(*) from NODE c where exists "
        + "(select * from NODE_TYPE y where y.PKID=c.PKID)";

    private DataSource dataSource;
    private JdbcDaoProvider provider;
    /**
     * The dialect name, which registerQueryCreator also uses to choose the query creator.
     */
    private String dao;
    private InternalQueryManager queryManager;
    /**
     * Both helpers are made once per repository and keep a reference back to it.
     */
    private ValueFactory valueFactory = new ValueFactoryImpl(this);
    private NodeDefinitionManager definitionManager = new NodeDefinitionManagerImpl(this);

    /**
     * Registers the query creator of the dialect with the query manager, and adds the root node if
     * there is none.
     */
    public void init() {
        // Without a query manager no creator is registered, but the root check still runs.
        if (queryManager != null) {
            registerQueryCreator();
        }
        // An empty repository gets a root with no parent, no definition and an empty name, which
        // is what findRoot later locates.
        if (getRootNode() == null) {
            addNode(null, null, "");
            log.info(" Root node added. ");
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDao(String dao) {
        this.dao = dao;
        // A new provider replaces any earlier one. The mapping name comes from the dialect, so
        // "mysql" loads "com.braravik.longcon.repository.mysql".
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.repository." + dao);
        this.provider = provider;
        log.info(" Dao mapping file loaded!");
    }

    public void setQueryManager(InternalQueryManager queryManager) {
        this.queryManager = queryManager;
    }

    /**
     * Builds the creator of the dialect's queries, which registers itself under "sql": mysql
     * queries the shared value tables with QueryMysqlImpl, sqlserver the per-property tables with
     * QuerySqlserverImpl, oracle the shared value tables with QueryImpl. A creator built later
     * (SQLQueryCreator2 or SQLQueryCreator3 for the per-property tables) replaces it.
     */
    private void registerQueryCreator() {
        QueryCreator creator;
        // The comparisons are exact and case-sensitive, so any other value, including null, falls
        // through to SQLQueryCreator.
        if ("mysql".equals(dao)) {
            creator = new SQLQueryCreatorMysql();
            ((SQLQueryCreatorMysql) creator).setRepository(this);
        } else if ("sqlserver".equals(dao)) {
            creator = new SQLQueryCreatorMSSQL();
            ((SQLQueryCreatorMSSQL) creator).setRepository(this);
        } else {
            creator = new SQLQueryCreator();
            ((SQLQueryCreator) creator).setRepository(this);
        }
        // A creator registers with the manager built last; this repository's manager gets it too.
        queryManager.register("sql", creator);
    }

    @Override
    public QueryManager getQueryManager() {
        return queryManager;
    }

    @Override
    public JdbcDaoFactory newJdbcDaoFactory() {
        // A new, unopened factory per call; the caller must open it and close it.
        return new JdbcDaoFactory(dataSource, provider);
    }

    @Override
    public ValidatorParser getValidatorParser() {
        return ValidatorParser.getParser();
    }

    @Override
    public Node makeNode(NodeData nodeData) {
        // No caching: two calls for the same row give two distinct NodeImpl objects.
        return new NodeImpl(this, nodeData);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public ValueFactory getValueFactory() {
        return valueFactory;
    }

    @Override
    public NodeDefinitionManager getDefinitionManager() {
        return definitionManager;
    }

    @Override
    public Node getRootNode() {
        // "/" splits into no names, so the walk in getNodeByPath leaves the root row unchanged.
        return getNodeByPath("/");
    }

    /**
     * Returns the node, null if there is none.
     */
    @Override
    public Node getNode(String id) {
        JdbcDaoFactory factory = newJdbcDaoFactory();
        try {
            factory.open();
            NodeData data = ((NodeDao) factory.getDao(NodeDao.class)).findByID(id);
            // A missing row gives null rather than an exception.
            return data == null ? null : makeNode(data);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * Returns the node at a path of names from the root, such as "/news/2024", null if there is
     * none.
     */
    @Override
    public Node getNodeByPath(String path) {
        JdbcDaoFactory factory = newJdbcDaoFactory();
        try {
            factory.open();
            NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
            NodeData data = dao.findRoot();
            // "/news/2024" splits into "", "news" and "2024". Empty names are skipped, so leading,
            // doubled or trailing slashes do not matter, and once a name is not found the rest are
            // skipped and null is returned.
            for (String name : path.split("/")) {
                if (data != null && name.length() > 0) {
                    data = dao.findByParentAndName(data.getPKID(), name);
                }
            }
            return data == null ? null : makeNode(data);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * Adds a node with its definition; the root node has neither parent nor definition.
     */
    Node addNode(String parentID, String definitionID, String name) {
        JdbcDaoFactory factory = newJdbcDaoFactory();
        try {
            factory.open();
            NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
            NodeData data = new NodeData();
            data.setParentID(parentID);
            data.setName(name);
            // The node row is inserted first so that its PKID can be used for the type link.
            dao.insert(data);
            if (definitionID != null) {
                dao.insertType(data.getPKID(), definitionID);
            }
            return makeNode(data);
        } catch (SQLException e) {
            // Rolls back this factory's work, so a failure in insertType does not knowingly leave
            // the node row behind.
            factory.rollback();
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * Deletes a node with its child nodes, their values and their access rules.
     *
     * @return false if there was no such node
     */
    @Override
    public boolean delete(Node node) {
        JdbcDaoFactory factory = newJdbcDaoFactory();
        try {
            factory.open();
            NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
            // Existence is checked in the database, not on the Node object, so a node that was
            // already deleted gives false.
            if (dao.findByID(node.getID()) == null) {
                return false;
            }
            delete(factory, dao, node.getID());
            return true;
        } catch (SQLException e) {
            factory.rollback();
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    private void delete(JdbcDaoFactory factory, NodeDao dao, String id) throws SQLException {
        // Children are deleted before their parent, recursively, so the recursion is as deep as
        // the subtree.
        for (String child : dao.findChildren(id)) {
            delete(factory, dao, child);
        }
        // A node may have several definitions. Every non-child-node property of each one has its
        // values deleted, and FIX is skipped because PropertyImpl.delete would throw for it.
        for (String type : dao.findTypes(id)) {
            Iterator<PropertyDefinition> properties = definitionManager.getDefinition(type)
                    .propertyDefinitions();
            while (properties.hasNext()) {
                PropertyDefinition property = properties.next();
                if (property.getType() != PropertyType.FIX) {
                    PropertyImpl.delete(factory, id, property.getID(), property.getType());
                }
            }
        }
        ((NodeAuthorizationDao) factory.getDao(NodeAuthorizationDao.class)).deleteByNode(id);
        // The type links and the node row go last, after everything that refers to the node.
        dao.deleteTypes(id);
        dao.delete(id);
    }

    /**
     * Deletes the nodes of a definition, with their child nodes; with includeChild, also those
     * of the definitions that inherit from it.
     */
    @Override
    public void removeNodes(NodeDefinition nodeDefinition, boolean includeChild) {
        List<String> definitions = new ArrayList<String>();
        definitions.add(nodeDefinition.getID());
        // Inheriting definitions are collected before the factory is opened, and the given
        // definition comes first.
        if (includeChild) {
            NodeDefinitionIterator inherits = nodeDefinition.getInheritDefinitions(true);
            while (inherits.hasNext()) {
                definitions.add(inherits.nextDefinition().getID());
            }
        }
        JdbcDaoFactory factory = newJdbcDaoFactory();
        try {
            factory.open();
            NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
            for (String definition : definitions) {
                // Each found node is deleted together with its whole subtree on the one factory,
                // and any failure rolls back that factory's work.
                for (String id : dao.findByType(definition)) {
                    delete(factory, dao, id);
                }
            }
        } catch (SQLException e) {
            factory.rollback();
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * Returns the nodes to index: every node that has a definition, newest first.
     */
    @Override
    public NodeIterator<Node> getIndexedNodes() {
        // No parameters, because neither query has placeholders. Each call returns a new iterator
        // starting at position 0, with the count not yet run.
        return new NodeIteratorImpl<Node>(this, new SQLParameter[0], SQL_SELECT_INDEXED,
                SQL_COUNT_INDEXED);
    }
}
