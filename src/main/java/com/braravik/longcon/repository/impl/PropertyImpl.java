/*
 * Reads and writes the values of one property of one node, keyed by the parent node's ID and the
 * property definition's ID. getValues opens its own factory and delegates to the static load. The
 * static load, store and delete instead take a factory from the caller, so several of them can run
 * on one open factory, as the repository's node deletion does. daoClass picks the DAO class from
 * the type code, and store and delete then dispatch on the DAO instance with instanceof chains, so
 * those chains must stay in line with daoClass. Values are never cached; every getValues reads the
 * database.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.dao.BlobValueDao;
import com.braravik.longcon.repository.dao.BooleanValueDao;
import com.braravik.longcon.repository.dao.ClobValueDao;
import com.braravik.longcon.repository.dao.DateValueDao;
import com.braravik.longcon.repository.dao.DoubleValueDao;
import com.braravik.longcon.repository.dao.LongValueDao;
import com.braravik.longcon.repository.dao.PathValueDao;
import com.braravik.longcon.repository.dao.ReferenceValueDao;
import com.braravik.longcon.repository.dao.StringValueDao;
import com.braravik.longcon.repository.property.BlobInputStream;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A property of a node. Its values are kept by the value DAO of its type: string and name
 * values by <code>StringValueDao</code>, text by <code>ClobValueDao</code>, paths by
 * <code>PathValueDao</code>, references (the identifier of the node referred to) by
 * <code>ReferenceValueDao</code>, binary values by <code>BlobValueDao</code> and the others
 * by the DAO named after their type. A child-node property (type 0) has no values.
 */
public class PropertyImpl implements Property {

    private Node parent;
    private PropertyDefinition definition;
    private InternalRepository repository;

    /**
     * Package-private; the object holds only the keys, never the values themselves.
     */
    PropertyImpl(InternalRepository repository, Node parent, PropertyDefinition definition) {
        this.repository = repository;
        this.parent = parent;
        this.definition = definition;
    }

    @Override
    public String getID() {
        // The ID is the definition's ID, so the same property of two nodes has the same ID; only
        // the parent ID tells their values apart.
        return definition.getID();
    }

    @Override
    public int getType() {
        return definition.getType();
    }

    @Override
    public Value[] getValues() {
        JdbcDaoFactory factory = repository.newJdbcDaoFactory();
        try {
            factory.open();
            // The factory is closed in finally even on failure. An SQLException is wrapped in the
            // unchecked DatabaseException, because getValues declares no checked exceptions.
            return load(factory, repository, parent.getID(), getID(), getType());
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            factory.close();
        }
    }

    @Override
    public PropertyDefinition getDefinition() {
        return definition;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    /**
     * STRING and NAME share StringValueDao. Any other code, including the child-node type, throws
     * IllegalArgumentException, which is why load tests for FIX first and node deletion skips FIX
     * properties.
     */
    private static Class<?> daoClass(int type) {
        switch (type) {
        case PropertyType.STRING:
        case PropertyType.NAME:
            return StringValueDao.class;
        case PropertyType.BINARY:
            return BlobValueDao.class;
        case PropertyType.LONG:
            return LongValueDao.class;
        case PropertyType.DOUBLE:
            return DoubleValueDao.class;
        case PropertyType.DATE:
            return DateValueDao.class;
        case PropertyType.BOOLEAN:
            return BooleanValueDao.class;
        case PropertyType.PATH:
            return PathValueDao.class;
        case PropertyType.REFERENCE:
            return ReferenceValueDao.class;
        case PropertyType.TEXT:
            return ClobValueDao.class;
        default:
            throw new IllegalArgumentException("No values of type " + type);
        }
    }

    /**
     * Loads the values of a property of a node; a binary value is read when its stream is.
     */
    static Value[] load(JdbcDaoFactory factory, InternalRepository repository, String node,
            String property, int type) throws SQLException {
        // Without this early return, daoClass would throw for a child-node property.
        if (type == PropertyType.FIX) {
            return new Value[0];
        }
        ValueFactory valueFactory = repository.getValueFactory();
        Object dao = factory.getDao(daoClass(type));
        List<Value> values = new ArrayList<Value>();
        switch (type) {
        case PropertyType.BINARY:
            // Binary contents are not read here. Each value is a stream for one index from 0 to
            // count minus 1, the same indexes store writes, so a count of 3 gives streams for 0, 1
            // and 2.
            int count = ((BlobValueDao) dao).count(node, property);
            for (int i = 0; i < count; i++) {
                values.add(valueFactory.createValue(
                        new BlobInputStream(repository, node, property, i)));
            }
            break;
        case PropertyType.LONG:
            for (long value : ((LongValueDao) dao).load(node, property)) {
                values.add(valueFactory.createValue(value));
            }
            break;
        case PropertyType.DOUBLE:
            for (double value : ((DoubleValueDao) dao).load(node, property)) {
                values.add(valueFactory.createValue(value));
            }
            break;
        case PropertyType.DATE:
            for (Date value : ((DateValueDao) dao).load(node, property)) {
                // A new Calendar per value, in the default time zone, so values do not share one
                // mutable Calendar.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(value);
                values.add(valueFactory.createValue(calendar));
            }
            break;
        case PropertyType.BOOLEAN:
            for (boolean value : ((BooleanValueDao) dao).load(node, property)) {
                values.add(valueFactory.createValue(value));
            }
            break;
        // This branch covers STRING, NAME, PATH, REFERENCE and TEXT. Passing the type to
        // createValue keeps STRING and NAME apart although they come from the same DAO.
        default:
            for (String value : loadStrings(dao, node, property)) {
                values.add(valueFactory.createValue(value, type));
            }
        }
        return values.toArray(new Value[values.size()]);
    }

    private static String[] loadStrings(Object dao, String node, String property)
            throws SQLException {
        // StringValueDao is the fallback, reached for STRING and NAME; any DAO added to daoClass
        // needs a branch here before it.
        if (dao instanceof ClobValueDao) {
            return ((ClobValueDao) dao).load(node, property);
        } else if (dao instanceof PathValueDao) {
            return ((PathValueDao) dao).load(node, property);
        } else if (dao instanceof ReferenceValueDao) {
            return ((ReferenceValueDao) dao).load(node, property);
        }
        return ((StringValueDao) dao).load(node, property);
    }

    /**
     * Replaces the values of a property of a node.
     */
    static void store(JdbcDaoFactory factory, String node, String property, int type,
            Value[] values) throws SQLException, IOException {
        // Deleting first makes this a replacement, so the indexes restart at 0 and no values are
        // left over from a longer earlier array. An empty array only deletes, and a FIX type
        // throws from daoClass.
        delete(factory, node, property, type);
        Object dao = factory.getDao(daoClass(type));
        for (int i = 0; i < values.length; i++) {
            Value value = values[i];
            // The index i keeps the array order in storage. A binary value is written in two
            // steps: a row for the index, then its stream content.
            if (dao instanceof BlobValueDao) {
                ((BlobValueDao) dao).insert(node, property, i);
                ((BlobValueDao) dao).insertValue(node, property, i, value.getStream());
            } else if (dao instanceof LongValueDao) {
                ((LongValueDao) dao).insert(node, property, i, value.getLong());
            } else if (dao instanceof DoubleValueDao) {
                ((DoubleValueDao) dao).insert(node, property, i, value.getDouble());
            } else if (dao instanceof DateValueDao) {
                ((DateValueDao) dao).insert(node, property, i, value.getDate().getTime());
            } else if (dao instanceof BooleanValueDao) {
                ((BooleanValueDao) dao).insert(node, property, i, value.getBoolean());
            } else if (dao instanceof ClobValueDao) {
                ((ClobValueDao) dao).insert(node, property, i, value.getString());
            } else if (dao instanceof PathValueDao) {
                ((PathValueDao) dao).insert(node, property, i, value.getString());
            } else if (dao instanceof ReferenceValueDao) {
                ((ReferenceValueDao) dao).insert(node, property, i, value.getString());
            } else {
                ((StringValueDao) dao).insert(node, property, i, value.getString());
            }
        }
    }

    /**
     * Deletes the values of a type of a property of a node.
     */
    static void delete(JdbcDaoFactory factory, String node, String property, int type)
            throws SQLException {
        // Uses the same type-to-DAO mapping as load and store, so it throws for FIX and unknown
        // types.
        Object dao = factory.getDao(daoClass(type));
        // The branches mirror store; the fallback StringValueDao handles STRING and NAME.
        if (dao instanceof BlobValueDao) {
            ((BlobValueDao) dao).delete(node, property);
        } else if (dao instanceof LongValueDao) {
            ((LongValueDao) dao).delete(node, property);
        } else if (dao instanceof DoubleValueDao) {
            ((DoubleValueDao) dao).delete(node, property);
        } else if (dao instanceof DateValueDao) {
            ((DateValueDao) dao).delete(node, property);
        } else if (dao instanceof BooleanValueDao) {
            ((BooleanValueDao) dao).delete(node, property);
        } else if (dao instanceof ClobValueDao) {
            ((ClobValueDao) dao).delete(node, property);
        } else if (dao instanceof PathValueDao) {
            ((PathValueDao) dao).delete(node, property);
        } else if (dao instanceof ReferenceValueDao) {
            ((ReferenceValueDao) dao).delete(node, property);
        } else {
            ((StringValueDao) dao).delete(node, property);
        }
    }
}
