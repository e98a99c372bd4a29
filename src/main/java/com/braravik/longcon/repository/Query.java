package com.braravik.longcon.repository;

import java.util.Calendar;
import java.util.Date;

/**
 * A query over the nodes of one node definition. Filters are ANDed in call order; the result is
 * read through <code>nodes()</code>.
 */
public interface Query {

    /**
     * Keeps the nodes under a parent.
     *
     * @param parent the parent node
     * @param recursive true for all descendants, false for the direct children only
     */
    void filterByParent(Node parent, boolean recursive);

    /**
     * Keeps the nodes whose property equals the value.
     */
    void filterByProperty(String property, Value value);

    /**
     * Keeps the nodes whose property lies between the two values.
     */
    void filterByProperty(String property, Value from, Value to);

    /**
     * Keeps the nodes whose date property lies outside the range.
     */
    void filterByNotEqualProperty(String property, Calendar from, Calendar to);

    /**
     * Keeps the nodes whose property is greater than or equal to the value.
     */
    void filterByFromValue(String property, Value value);

    /**
     * Keeps the nodes whose property is greater than the value.
     */
    void filterGreaterThan(String property, Value value);

    /**
     * Keeps the nodes whose property is less than the value.
     */
    void filterLessThan(String property, Value value);

    /**
     * Keeps the nodes whose property is less than or equal to the value.
     */
    void filterByToValue(String property, Value value);

    /**
     * Keeps the nodes whose property differs from the value.
     */
    void filterByNotEqualValue(String property, Value value);

    /**
     * Keeps the nodes that have no value for the property.
     */
    void filterByPropertyNotExist(String property);

    /**
     * Keeps the nodes whose date property falls on the given day.
     */
    void filterBySpecifiedDate(String property, Date date);

    /**
     * Keeps the nodes that contain the keywords.
     */
    void filterByKeywords(String keywords);

    /**
     * Keeps the nodes that contain all the keywords.
     */
    void filterByKeywords(String[] keywords);

    /**
     * Keeps the nodes whose property contains the keywords.
     */
    void filterByKeywords(String property, String keywords);

    /**
     * Keeps the nodes whose property contains all the keywords.
     */
    void filterByKeywords(String property, String[] keywords);

    /**
     * Keeps the nodes that a reference property of the given node refers to.
     */
    void filterByRefed(String refProperty, String nodeID);

    /**
     * Keeps the nodes whose string property equals the value.
     */
    void filterByProperty(String property, String value);

    /**
     * Keeps the nodes whose boolean property equals the value.
     */
    void filterByProperty(String property, boolean value);

    /**
     * Keeps the nodes whose long property equals the value.
     */
    void filterByProperty(String property, long value);

    /**
     * Keeps the nodes whose reference property refers to the node.
     */
    void filterByProperty(String property, Node value);

    /**
     * Keeps the nodes whose long property lies in the range.
     */
    void filterByProperty(String property, long from, long to);

    /**
     * Keeps the nodes whose double property lies in the range.
     */
    void filterByProperty(String property, double from, double to);

    /**
     * Keeps the nodes whose date property lies in the range.
     */
    void filterByProperty(String property, Calendar from, Calendar to);

    /**
     * Orders the result by a property.
     */
    void sortByProperty(String property, boolean asc);

    /**
     * Orders the result by the order number of the nodes.
     */
    void sortByOrdinal(boolean asc);

    /**
     * Runs the query over the definition and the definitions derived from it.
     *
     * @return the matching nodes
     */
    NodeIterator<Node> nodes();

    /**
     * Runs the query.
     *
     * @param recursive true to include the definitions derived from the queried one
     * @return the matching nodes
     */
    NodeIterator<Node> nodes(boolean recursive);
}
