/*
 * Hands out principals and a security view of the content repository, backed by JDBC lookups in
 * the GROUPS, USERS and ORGANIZATION tables. Each lookup opens its own DAO factory from the data
 * source and the mapping loaded by setDao, so both setters must run before any lookup. The inner
 * repository asks getPrincipal first for every node it returns, so each node it gives out costs
 * database queries. Groups are built from the node definition with the same ID. Users and
 * organizations are built from the content node with the same ID. The repository is read on every
 * call, so setRepository may run after construction.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.JdbcDaoProvider;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.PropertiesDaoProvider;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.NodeIteratorWrapper;
import com.braravik.longcon.repository.NodeWrapper;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.RepositoryWrapper;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.dao.OrganizationDao;
import com.braravik.longcon.security.dao.UserDao;
import com.braravik.longcon.security.data.GroupData;
import com.braravik.longcon.security.data.OrganizationData;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The security manager, set up like RemoteManagerImpl. The repository it hands out wraps the
 * content repository: getNode gives a GroupImpl for a group ID (a GROUPS id, which is a node
 * definition ID), a PassportPrincipalImpl for a user or organization node, and other nodes
 * wrapped so that they too report this repository; getRootNode, getNodeByPath and
 * getIndexedNodes hand out their nodes the same way.
 */
public class SecurityManagerImpl implements SecurityManagerExt {
    private static final Log log = LogFactory.getLog(SecurityManagerImpl.class);

    private DataSource dataSource;
    /**
     * Set only by setDao; getDaoFactory passes it to every factory it creates.
     */
    private JdbcDaoProvider provider;
    private Repository repository;
    private String administrator;
    /**
     * An inner instance that reads the outer repository field on each call, so it can be created
     * before setRepository runs.
     */
    private Repository securityRepository = new SecurityRepository();

    /**
     * Does nothing; all configuration comes through the setters.
     */
    public void init() throws Exception {
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The argument names a mapping resource under com.braravik.longcon.security, so "mysql" loads
     * com.braravik.longcon.security.mysql; a second call replaces the provider.
     */
    public void setDao(String dao) {
        PropertiesDaoProvider provider = new PropertiesDaoProvider();
        provider.addMappingFile("com.braravik.longcon.security." + dao);
        this.provider = provider;
        log.info(" Dao mapping file loaded!");
    }

    /**
     * Sets the content repository that getRepository() wraps.
     */
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public void setAdministrator(String administrator) {
        this.administrator = administrator;
    }

    /**
     * Returns the ID of the administrator.
     */
    public String getAdministrator() {
        return administrator;
    }

    /**
     * Returns a new factory on every call, as calls nest.
     */
    public DaoFactory getDaoFactory() {
        // The factory holds nothing until opened; every caller must open it and close it in a
        // finally block.
        return new JdbcDaoFactory(dataSource, provider);
    }

    public Repository getRepository() {
        return securityRepository;
    }

    /**
     * Looks the ID up in GROUPS, then in USERS and ORGANIZATION.
     */
    public PassportIdentity getPrincipal(String id) {
        DaoFactory factory = getDaoFactory();
        boolean principal;
        // Opening inside the try lets the finally close the factory on every path, including the
        // early group return.
        try {
            factory.open();
            // Groups are checked first, so an ID found in both GROUPS and USERS becomes a
            // GroupImpl.
            if (((GroupDao) factory.getDao(GroupDao.class)).findByPrimaryKey(id) != null) {
                return new GroupImpl(this, repository.getDefinitionManager().getDefinition(id));
            }
            // The ORGANIZATION query runs only when USERS has no row, because || short-circuits.
            principal = ((UserDao) factory.getDao(UserDao.class)).findByPrimaryKey(id) != null
                    || ((OrganizationDao) factory.getDao(OrganizationDao.class)).findByPrimaryKey(id) != null;
        } catch (SQLException e) {
            // The SQLException is rolled back and rethrown wrapped; the method declares no checked
            // exception.
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            factory.close();
        }
        // The node is fetched after the factory is closed; a USERS or ORGANIZATION row with no
        // content node of that ID yields null.
        Node node = principal ? repository.getNode(id) : null;
        return node == null ? null : new PassportPrincipalImpl(node, this);
    }

    /**
     * Returns the groups of the organizations the principal administers.
     */
    public Iterator<Group> getManagingGroups(Principal principal) {
        DaoFactory factory = getDaoFactory();
        try {
            factory.open();
            // The principal's name is the admin key; if no organization matches, the loop is
            // skipped and an empty iterator comes back.
            OrganizationData[] organizations =
                    ((OrganizationDao) factory.getDao(OrganizationDao.class)).findByAdmin(principal.getName());
            GroupDao dao = (GroupDao) factory.getDao(GroupDao.class);
            Vector<Group> groups = new Vector<Group>();
            for (int i = 0; i < organizations.length; i++) {
                GroupData[] datas = dao.findByOrganization(organizations[i].getId());
                for (int j = 0; j < datas.length; j++) {
                    // Group IDs double as node definition IDs, as in getPrincipal.
                    groups.add(new GroupImpl(this, repository.getDefinitionManager().getDefinition(datas[j].getId())));
                }
            }
            // The whole list is built before the finally closes the factory, so iterating needs no
            // open connection.
            return groups.iterator();
        } catch (SQLException e) {
            factory.rollback();
            throw new JdbcException(e);
        } finally {
            factory.close();
        }
    }

    /**
     * The content repository as seen by the security classes.
     */
    private class SecurityRepository extends RepositoryWrapper {

        /**
         * Gives the unwrapped content repository.
         */
        public Repository getRepository() {
            return repository;
        }

        /**
         * Returns the principal of this ID, or the node wrapped to report this repository.
         */
        @Override
        public Node getNode(String id) {
            // Every call runs the GROUPS, USERS and ORGANIZATION queries before it falls back to a
            // plain node.
            PassportIdentity principal = getPrincipal(id);
            if (principal != null) {
                return (Node) principal;
            }
            return wrap(repository.getNode(id));
        }

        /**
         * Deletes the content repository's own node of that ID.
         */
        @Override
        public boolean delete(Node node) {
            // The node is fetched again by ID, so the content repository gets its own node rather
            // than a wrapper or principal from this view.
            return repository.delete(repository.getNode(node.getID()));
        }

        @Override
        public Node getRootNode() {
            // Routing through getNode lets the root come back as a principal or wrapped node, like
            // any other node.
            return getNode(repository.getRootNode().getID());
        }

        public Node getNodeByPath(String path) {
            Node node = repository.getNodeByPath(path);
            // An unknown path gives null without running the principal lookup.
            return node == null ? null : getNode(node.getID());
        }

        public void removeNodes(NodeDefinition nodeDefinition, boolean includeChild) {
            repository.removeNodes(nodeDefinition, includeChild);
        }

        public NodeIterator<Node> getIndexedNodes() {
            return new SecurityNodeIterator(repository.getIndexedNodes());
        }

        private Node wrap(Node node) {
            if (node == null) {
                return null;
            }
            // Only getRepository is overridden, so code that goes from a node back to its
            // repository stays in this view.
            return new NodeWrapper(node) {
                @Override
                public Repository getRepository() {
                    return SecurityRepository.this;
                }
            };
        }

        /**
         * Hands out each node as getNode does.
         */
        private class SecurityNodeIterator extends NodeIteratorWrapper<Node> implements NodeIterator<Node> {
            SecurityNodeIterator(NodeIterator<Node> iterator) {
                super(iterator);
            }

            public Node next() {
                // Both iterator methods convert through nextNode, so next and nextNode give the
                // same objects.
                return nextNode();
            }

            @Override
            public Node nextNode() {
                // Each step costs a getPrincipal lookup on the wrapped node's ID.
                return getNode(iterator.nextNode().getID());
            }

            public void setFetchSize(long size) {
                iterator.setFetchSize(size);
            }
        }
    }
}
