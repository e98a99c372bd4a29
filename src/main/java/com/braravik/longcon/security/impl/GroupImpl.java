/*
 * Presents a node definition as both a security group and a repository node. The group's ID, name
 * and node-type checks come from the definition. Its members come from a membership query filtered
 * to this group, and its sub groups come from iterating the definition's child definitions. The
 * display name is read once from the group table through the security manager's DAO factory. Node
 * content operations are not supported and always throw.
 */
package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.util.PageIterator;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyIterator;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.GroupIterator;
import com.braravik.longcon.security.MembershipCollection;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.data.GroupData;
import com.braravik.longcon.security.ext.GeneralGroup;
import com.braravik.longcon.security.ext.MemberEnumerator;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * A group is a node definition: its ID (and name) is the definition ID, which is also its GROUPS
 * id and the parentid of its membership rows. Its sub groups are its inherited definitions. As a
 * Node it has no content of its own.
 */
public class GroupImpl extends GeneralGroup implements Node {

    private static final long serialVersionUID = -2398476159018743106L;

    /**
     * Supplies the DAO factory, the repository and the context for membership and child group
     * queries.
     */
    private SecurityManagerExt securityManager;

    private NodeDefinition definition;

    /** The GROUPS row, read on first use. */
    private GroupData data;

    public GroupImpl(SecurityManagerExt securityManager, NodeDefinition definition) {
        this.securityManager = securityManager;
        this.definition = definition;
    }

    public NodeDefinition getNodeDefinition() {
        return definition;
    }

    public String getID() {
        return definition.getID();
    }

    /**
     * The name is the ID, as membership queries bind it as parentid.
     */
    public String getName() {
        return getID();
    }

    /**
     * Returns the name of the GROUPS row, or the ID if there is none.
     */
    public String getCommonname() {
        // Only a found row is cached; when the table has no row, data stays null and each call
        // queries again.
        if (data == null) {
            DaoFactory factory = securityManager.getDaoFactory();
            try {
                // Opened before getDao and always closed in finally; an SQLException is rolled
                // back and rethrown as the unchecked JdbcException.
                factory.open();
                GroupDao dao = (GroupDao) factory.getDao(GroupDao.class);
                data = dao.findByPrimaryKey(getID());
            } catch (SQLException e) {
                factory.rollback();
                throw new JdbcException(e);
            } finally {
                factory.close();
            }
        }
        return data == null ? getID() : data.getGroupName();
    }

    public int getType() {
        return GROUP;
    }

    /**
     * Returns the members of the membership rows of this group.
     */
    public Enumeration members() {
        // Built anew on each call from a fresh membership query, so it reflects the rows at that
        // moment.
        return new MemberEnumerator(getMemberships().iterator());
    }

    public MembershipCollection getMemberships() {
        // A new query on each call, so nothing is cached between calls.
        MembershipQueryImpl query = new MembershipQueryImpl(securityManager, this);
        query.filterByGroup(this, false);
        return query;
    }

    /**
     * Returns the sub groups, one for each inherited definition.
     */
    public PageIterator children() {
        // Final so the anonymous iterator can use it; each call starts a new iteration over the
        // child definitions.
        final GroupIterator groups = new ChildGroupDefinitionIterator(securityManager, definition);
        return new PageIterator() {
            public boolean hasNext() {
                return groups.hasNext();
            }

            public Object next() {
                // Each element is a Group, not a node definition.
                return groups.nextGroup();
            }

            public long getSize() {
                return groups.getSize();
            }
        };
    }

    /**
     * Not supported: a sub group is a node definition, which the repository does not create.
     */
    public Group addGroup(String name, Principal creator, String description) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("a sub group is a node definition");
    }

    /**
     * A group is not placed under a node.
     */
    public Node getParent() {
        // Always null, so walking up from a group ends here.
        return null;
    }

    public Repository getRepository() {
        return securityManager.getRepository();
    }

    public boolean isNodeType(String definitionId) {
        return definition.isNodeType(definitionId);
    }

    /**
     * This and the content methods below always throw UnsupportedOperationException, so code that
     * treats a group as a Node may use only its ID, type, repository and isNodeType.
     */
    public Property getProperty(String id) {
        throw new UnsupportedOperationException("a group has no properties");
    }

    public void setProperty(String id, String[] values, int type) {
        throw new UnsupportedOperationException("a group has no properties");
    }

    public NodeIterator<Node> getNodes() {
        throw new UnsupportedOperationException("a group has no child nodes");
    }

    public Node addNode(NodeDefinition definition, String name) {
        throw new UnsupportedOperationException("a group has no child nodes");
    }

    public PropertyIterator<Property> getReferences() {
        throw new UnsupportedOperationException("a group has no references");
    }
}
