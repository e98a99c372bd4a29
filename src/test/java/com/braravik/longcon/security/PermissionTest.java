/*
 * Checks the implication rules of node, definition and group permissions without a database. The
 * proxy nodes and definitions built by item form parent chains in memory. Each permission is then
 * tested against ones further down the chain, further up, on a sibling and of another kind. The
 * second test checks that two actions on the same target stay two grants, both in a HashSet and in
 * java.security.Permissions.
 */
package com.braravik.longcon.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.security.impl.GroupImpl;

import java.lang.reflect.Proxy;
import java.security.Permissions;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The implication rules, without a database. The permissions only call getID and getParent or
 * getSuperDefinition, so nodes and definitions here answer those two alone.
 */
public class PermissionTest {

    /** A node or definition of that ID whose getParent/getSuperDefinition is up. */
    @SuppressWarnings("unchecked")
    private static <T> T item(Class<T> type, String id, T up) {
        // The handler answers getID with id and every other call with up, so getParent and
        // getSuperDefinition both return the link passed in. A root is built with up set to null.
        // Only those two methods are meaningful on the proxy.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("getID") ? id : up);
    }

    @Test
    public void impliesOverParentsAndSuperDefinitions() {
        // Nodes: root > folder > doc, and other beside folder.
        Node root = item(Node.class, "root", null);
        // Each item takes the one built before it as its up link, which gives the chain root >
        // folder > doc.
        Node folder = item(Node.class, "folder", root);
        Node doc = item(Node.class, "doc", folder);
        Node other = item(Node.class, "other", root);
        // Implication runs down the chain: manage two levels up still covers delete on doc.
        assertTrue(NodePermission.manage(root).implies(NodePermission.delete(doc)));
        assertTrue(NodePermission.read(folder).implies(NodePermission.read(doc)));
        // On nodes, modify implies download, but the assertion below shows modify does not imply
        // read.
        assertTrue(NodePermission.modify(folder).implies(NodePermission.download(doc)));
        // An action given by name is carried down the chain as well: manage with the extra action
        // approve on folder implies approve on doc.
        assertTrue(NodePermission.manage(folder, "approve").implies(new NodePermission(doc, "approve")));
        assertFalse(NodePermission.modify(doc).implies(NodePermission.read(doc)));
        // Implication never runs upward, and the next line shows it does not reach a sibling
        // through their shared root either.
        assertFalse(NodePermission.read(doc).implies(NodePermission.read(folder)));
        assertFalse(NodePermission.manage(folder).implies(NodePermission.read(other)));

        // Definitions: article > news > flash; any action also implies read.
        NodeDefinition article = item(NodeDefinition.class, "article", null);
        NodeDefinition news = item(NodeDefinition.class, "news", article);
        NodeDefinition flash = item(NodeDefinition.class, "flash", news);
        assertTrue(NodeDefinitionPermission.manage(article).implies(NodeDefinitionPermission.own(flash)));
        assertTrue(NodeDefinitionPermission.modify(article).implies(NodeDefinitionPermission.read(flash)));
        // create on article implies create on news, one level down, but not delete on it.
        assertTrue(NodeDefinitionPermission.create(article).implies(NodeDefinitionPermission.create(news)));
        assertFalse(NodeDefinitionPermission.create(article).implies(NodeDefinitionPermission.delete(news)));
        assertFalse(NodeDefinitionPermission.manage(flash).implies(NodeDefinitionPermission.read(news)));
        // A definition permission and a node permission never imply each other, in either
        // direction, even at the top of both chains.
        assertFalse(NodeDefinitionPermission.manage(article).implies(NodePermission.read(doc)));
        assertFalse(NodePermission.manage(root).implies(NodeDefinitionPermission.read(article)));

        // A group permission is one on the group's definition.
        Group staff = new GroupImpl(null, article);
        Group sales = new GroupImpl(null, news);
        assertTrue(GroupPermission.manage(staff).implies(GroupPermission.own(sales)));
        // A group permission on staff reaches a plain definition permission two levels down,
        // because both are checked on definitions.
        assertTrue(GroupPermission.modify(staff).implies(NodeDefinitionPermission.modify(flash)));
        assertFalse(GroupPermission.own(sales).implies(GroupPermission.own(staff)));
    }

    /** Two actions on one node or definition are two grants, in a set and in Permissions. */
    @Test
    public void actionsKeepGrantsApart() {
        Node doc = item(Node.class, "doc", null);
        NodeDefinition article = item(NodeDefinition.class, "article", null);
        // Five permissions go in and read(doc) appears twice, so a size of 4 means equality and
        // hashing depend on both the target and the action.
        assertEquals(4, new HashSet<Object>(Arrays.asList(NodePermission.manage(doc), NodePermission.read(doc),
                NodeDefinitionPermission.manage(article), NodeDefinitionPermission.read(article),
                NodePermission.read(doc))).size());
        Permissions granted = new Permissions();
        granted.add(NodePermission.manage(doc));
        granted.add(NodePermission.read(doc));
        granted.add(NodeDefinitionPermission.manage(article));
        granted.add(NodeDefinitionPermission.read(article));
        // The collection holds manage and read for doc and article, and manage is what covers the
        // delete checks.
        assertTrue(granted.implies(NodePermission.delete(doc)));
        assertTrue(granted.implies(NodeDefinitionPermission.delete(article)));
    }
}
