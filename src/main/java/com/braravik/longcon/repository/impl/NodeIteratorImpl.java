/*
 * Pages through the rows of a node query so that only one page of nodes is in memory at a time.
 * hasNext loads a page lazily through the DAO, starting at the current position. It wraps each row
 * with the repository's makeNode and marks the end when a page comes back shorter than the fetch
 * size. nextNode advances position, skip jumps it ahead and drops the buffered page, and getSize
 * runs the separate count query once and caches it. Every database access opens its own
 * JdbcDaoFactory and closes it before returning.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.dao.NodeDao;
import com.braravik.longcon.repository.data.NodeData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the nodes of a query, reading them a page (the fetch size) at a time. The count
 * query runs only when the size is asked for.
 */
public class NodeIteratorImpl<E> implements NodeIterator<E> {

    private static final int DEFAULT_FETCH_SIZE = 20;

    private InternalRepository repository;

    /**
     * The same array is bound to both the page query and the count query, so both must use the
     * same placeholders in the same order.
     */
    private SQLParameter[] parameters;

    private String query;

    private String count;

    /**
     * Counts the nodes returned plus those skipped, and is also the row offset of the next page to
     * load: after one full page of 20 it is 20, so the next load starts at row 20.
     */
    private long position;

    /**
     * -1 until the count query has run.
     */
    private long size = -1;

    private int fetchSize = DEFAULT_FETCH_SIZE;

    /**
     * The nodes of the current page not yet returned.
     */
    private Iterator<Node> page = new ArrayList<Node>().iterator();

    /**
     * Set when a page came back short, so there is no further row.
     */
    private boolean last;

    /**
     * @param repository the repository that makes the nodes
     * @param parameters the values of the placeholders of both queries
     * @param query a select of node rows
     * @param count a select of the number of rows of query
     */
    public NodeIteratorImpl(InternalRepository repository, SQLParameter[] parameters,
            String query, String count) {
        this.repository = repository;
        this.parameters = parameters;
        this.query = query;
        this.count = count;
    }

    @Override
    public boolean hasNext() {
        // Loads only when the buffered page is used up and no short page has been seen, so
        // repeated hasNext calls without next never hit the database twice.
        if (!page.hasNext() && !last) {
            NodeData[] datas = load();
            List<Node> nodes = new ArrayList<Node>();
            for (int i = 0; i < datas.length; i++) {
                nodes.add(repository.makeNode(datas[i]));
            }
            page = nodes.iterator();
            // A page shorter than fetchSize means the rows are used up. With fetchSize 20 and 7
            // rows left, last becomes true and no further load happens. With exactly 20 rows the
            // first page is full, so one more load returns 0 rows, which sets last and makes
            // hasNext false.
            last = datas.length < fetchSize;
        }
        return page.hasNext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public E next() {
        // The cast is unchecked and erased, so a wrong E shows up only as a ClassCastException
        // where the caller uses the element.
        return (E) nextNode();
    }

    @Override
    public Node nextNode() {
        // Goes through hasNext so that a page is loaded on demand, and so that calling next past
        // the end throws NoSuchElementException instead of failing on the empty page.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        position++;
        return page.next();
    }

    /**
     * Moves the position forward; the next node is read from the new position.
     */
    @Override
    public void skip(long skipNum) {
        position += skipNum;
        // Dropping the page and clearing last forces the next hasNext to load from the new
        // position, even if the old page had been marked last.
        page = new ArrayList<Node>().iterator();
        last = false;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getSize() {
        // The count runs at most once; later changes to the rows are not reflected in the cached
        // value.
        if (size < 0) {
            JdbcDaoFactory factory = repository.newJdbcDaoFactory();
            try {
                factory.open();
                NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
                size = dao.countResultNum(count, parameters);
            } catch (SQLException e) {
                throw new DatabaseException(e);
            } finally {
                factory.close();
            }
        }
        return size;
    }

    /**
     * Sets the number of nodes read at a time; values below 1 are ignored.
     */
    @Override
    public void setFetchSize(long size) {
        if (size > 0) {
            // Values above Integer.MAX_VALUE are clamped, so 5000000000 becomes 2147483647. A
            // change takes effect at the next load, and the end test then compares against the new
            // size.
            fetchSize = (int) Math.min(size, Integer.MAX_VALUE);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the page that starts at the current position.
     */
    private NodeData[] load() {
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            NodeDao dao = (NodeDao) factory.getDao(NodeDao.class);
            // The long position is cast to int for the offset, and fetchSize is the row limit.
            return dao.search(query, parameters, (int) position, fetchSize);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }
}
