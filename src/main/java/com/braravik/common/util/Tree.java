/*
 * Keeps node objects in one map by id and child id lists in another by parent id, so the structure
 * and the payload are stored apart. Nothing checks that the selected id or a parent id exists.
 */
package com.braravik.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of objects keyed by id, with one selected id. Nodes added with an empty parent id are
 * the roots. An id may be added under several parents (a member of two groups).
 */
public class Tree {

    private final Map<String, Object> nodes = new HashMap<String, Object>();
    private final Map<String, List<String>> children = new HashMap<String, List<String>>();
    private String selected;

    public void addNode(String id, String parentId, Object node) {
        // Adding an id again replaces its stored object but still appends the id to that parent's
        // list, so adding it twice under the same parent lists it twice.
        nodes.put(id, node);
        List<String> list = children.get(parentId);
        if (list == null) {
            list = new ArrayList<String>();
            children.put(parentId, list);
        }
        list.add(id);
    }

    public void select(String id) {
        selected = id;
    }

    public String getSelected() {
        return selected;
    }

    /** The node added under id, or null. */
    public Object getNode(String id) {
        return nodes.get(id);
    }

    /** The ids added under parentId, in the order added; "" gives the roots. */
    public List<String> getChildren(String parentId) {
        List<String> list = children.get(parentId);
        // The list is a read-only view, so later addNode calls show up in it; a null parent id is
        // a key separate from "".
        return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(list);
    }
}
