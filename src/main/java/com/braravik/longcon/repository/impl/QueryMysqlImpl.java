/*
 * Builds a MySQL node query piece by piece and hands the finished SQL to a NodeIteratorImpl.
 * Filter methods append an AND condition, most often a PKID IN or NOT IN subquery over one of the
 * typed value tables, to a shared WHERE buffer. They push the matching SQLParameter objects onto a
 * list in the same order as their placeholders. Sort methods replace the ORDER BY text, and
 * sortByProperty and the sphinx keyword filter also add tables to the FROM list. Filters and sorts
 * can be called in any mix before nodes(), which prefixes a node-type condition, builds a select
 * and a count statement from the same pieces, and leaves the query state untouched.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.JdbcDao;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.RowIterator;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFactory;
import com.braravik.longcon.repository.core.InternalQuery;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.dao.mysql.MysqlNodeDao;

import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The invariant the methods keep is that parameters holds, first, the definition ID for the
 * node-type clause that nodes() adds, then one entry per ? in where, read left to right.
 */
public class QueryMysqlImpl implements InternalQuery {

	private InternalRepository repository;
	private ValueFactory valueFactory;
	/**
	 * Any method that appends text with placeholders must add its parameters in the same call and
	 * in the same order as they appear in the text, or every later binding shifts by one.
	 */
	private List<SQLParameter> parameters;
	/**
	 * Starts as c.* and gains the weight column from the sphinx keyword filter. It must never hold
	 * a placeholder, because nodes() binds one parameter array to both the select and the count
	 * statement, and the count statement leaves this list out.
	 */
	private StringBuffer selections;
	/**
	 * Extra FROM items written straight after "node c", so each addition starts with a comma, as
	 * the ones from sortByProperty and the sphinx filter do.
	 */
	private StringBuffer table;
	/**
	 * Conditions placed after the node-type clause that nodes() builds, so each fragment must
	 * start with AND to join it.
	 */
	private StringBuffer where;
	/**
	 * Each sort call overwrites this rather than adding to it, so only the last sort requested
	 * takes effect.
	 */
	private String orderBy;

	/**
	 * Resolves property names to definitions for the typed filters, and supplies its own ID and
	 * its inherited definitions to the node-type clause.
	 */
	private NodeDefinition nodeDefinition;

	/**
	 * Starts with no filters, the full c.* select list, no extra tables and ORDERNO descending
	 * order.
	 */
	public QueryMysqlImpl(InternalRepository repository, NodeDefinition nodeDefinition) {
		super();
		this.nodeDefinition = nodeDefinition;
		this.repository = repository;
		this.where = new StringBuffer("");
		this.selections = new StringBuffer("c.*");
		this.parameters = new java.util.Vector<SQLParameter>();
		// Bound first because nodes() puts its definition condition ahead of every fragment in
		// where.
		this.parameters.add(new SQLParameter(Types.VARCHAR, nodeDefinition.getID()));
		this.orderBy = " order by ORDERNO desc ";
		this.table = new StringBuffer("");
		this.valueFactory = this.repository.getValueFactory();
	}

	/**
	 * Returns a subquery clause over node.pkid and parent_id for descendants of pkid, or null if
	 * the lookup throws. The DAO factory is opened for the lookup and closed after it.
	 */
	private String recursive(String pkid) {
		JdbcDaoFactory factory = this.repository.newJdbcDaoFactory();
		factory.open();
		try {
			JdbcDao dao = (JdbcDao) factory.getDao(MysqlNodeDao.class);
			return dao.getClauseForRecursive("node", "pkid", "parent_id", pkid,
					null, "pkid");
		} catch (SQLException e) {

			// Callers treat null as "add no condition", so a failed lookup leaves the parent
			// filter out rather than failing the query.
			return null;
		} finally {
			// Runs in finally so the factory opened above is closed on both the return path and
			// the exception path.
			factory.close();
		}
	}

	/**
	 * Limits results to children of parent: direct children through PARENT_ID = ?, or, when
	 * recursive is true, any node whose parent_id falls in the descendant clause from recursive().
	 * A null parent adds nothing.
	 */
	public void filterByParent(Node parent, boolean recursive) {
		if (parent == null) {
			return;
		}
		String pkid = parent.getID();
		if (!recursive) {
			this.where.append(" AND PARENT_ID =? ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, pkid));
		} else {
			// The subquery text is inlined, not bound, so this branch adds no parameter; a
			// placeholder inside it would leave the bindings one short.
			String sql = recursive(pkid);
			if (sql != null) {
				this.where.append(new StringBuilder(" and  c.parent_id in ( ")
						.append(sql).append(" ) ").toString());
			}
		}
	}

	/**
	 * Equality filter on a property resolved by name; an unknown name adds nothing. A null value
	 * keeps nodes with no non-null value for the property, including nodes with no row for it at
	 * all. A non-null value keeps nodes with a row holding exactly that value. String, long,
	 * boolean, date and reference are handled, and any other type, double included, throws
	 * IllegalArgumentException.
	 */
	public void filterByProperty(String field, Value value) {
		PropertyDefinition property = this.nodeDefinition.getPropertyDefinition(field);
		if (property == null) {
			return;
		}
		// property type codes: 1 string, 3 long, 4 double, 5 date, 6 boolean, 9 reference
		switch (property.getType()) {
		case PropertyType.STRING:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from string_value t where t.property_id =? and t.value is not null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				this.parameters.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		case PropertyType.LONG:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.value is not null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
				this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(
						value.getLong())));
			}
			break;
		case PropertyType.BOOLEAN:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from boolean_value t where t.property_id =? and t.value is not null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from boolean_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
				this.parameters.add(new SQLParameter(Types.BOOLEAN, new Boolean(
						value.getBoolean())));
			}
			break;
		case PropertyType.DATE:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from date_value t where t.property_id =? and t.value is not null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
				this.parameters.add(new SQLParameter(Types.DATE, value.getDate()
						.getTime()));
			}
			break;
		// References are matched by the string form of the value, bound as VARCHAR like the
		// property ID.
		case PropertyType.REFERENCE:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value is not null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, property
						.getID()));
				this.parameters
						.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;

		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
	}

	/**
	 * Range filter with an exclusive lower bound and an inclusive upper bound: from 10 to 20 on a
	 * long property keeps 11 through 20, and equal bounds keep nothing. The lookup result is used
	 * without a null check, so field must name a property of the definition, and both values must
	 * be non-null. Long, double and date are supported; other types throw
	 * IllegalArgumentException.
	 */
	public void filterByProperty(String field, Value valueFrom, Value valueTo) {

		PropertyDefinition property = this.nodeDefinition.getPropertyDefinition(field);

		switch (property.getType()) {
		case PropertyType.LONG:
			this.where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>? and t.value<=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, property
					.getID()));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(
					valueFrom.getLong())));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(
					valueTo.getLong())));
			break;

		case PropertyType.DOUBLE:
			this.where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>? and t.value<=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, property
					.getID()));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(
					valueFrom.getDouble())));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(
					valueTo.getDouble())));
			break;

		case PropertyType.DATE:
			this.where
					.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value>? and t.value<=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, property
					.getID()));
			this.parameters.add(new SQLParameter(Types.DATE, valueFrom
					.getDate().getTime()));
			this.parameters.add(new SQLParameter(Types.DATE, valueTo.getDate()
					.getTime()));
			break;

		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
	}

	/**
	 * Inclusive lower bound. Unlike the equality and range filters, field is bound directly as the
	 * property_id and the table is picked from the value's own type, not from a definition, so
	 * callers pass a property ID. A null value, a date value with no date, and any type other than
	 * long, double or date add nothing.
	 */
	public void filterByFromValue(String field, Value min) {
		if (min == null) {
			return;
		}
		switch (min.getType()) {
		case PropertyType.LONG:
			this.where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(min
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			this.where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(min
					.getDouble())));
			break;
		case PropertyType.DATE:
			if (min.getDate() != null) {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and date(t.value)>=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field));
				this.parameters.add(new SQLParameter(Types.DATE, min.getDate()
						.getTime()));
			}
			break;

		}
	}

	/**
	 * Strict greater-than under the same rules as filterByFromValue: field is the property_id
	 * itself, the value's type picks the table, and null or unsupported values add nothing.
	 */
	public void filterGreaterThan(String field, Value value) {
		if (value == null) {
			return;
		}
		switch (value.getType()) {
		case PropertyType.LONG:
			this.where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value.getLong())));
			break;
		case PropertyType.DOUBLE:
			this.where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(value.getDouble())));
			break;
		case PropertyType.DATE:
			if (value.getDate() != null) {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value>? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field));
				this.parameters.add(new SQLParameter(Types.DATE, value.getDate().getTime()));
			}
			break;

		}
	}

	/**
	 * Strict less-than counterpart of filterGreaterThan; a long value of 5 keeps nodes whose
	 * stored value is 4 or less.
	 */
	public void filterLessThan(String field, Value value) {
		if (value == null) {
			return;
		}
		switch (value.getType()) {
		case PropertyType.LONG:
			this.where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value<? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value.getLong())));
			break;
		case PropertyType.DOUBLE:
			this.where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value<? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(value.getDouble())));
			break;
		case PropertyType.DATE:
			if (value.getDate() != null) {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value<? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field));
				this.parameters.add(new SQLParameter(Types.DATE, value.getDate().getTime()));
			}
			break;

		}
	}

	/**
	 * Inclusive upper bound, compared by day for dates. Paired with filterByFromValue on the same
	 * field it gives a closed range: from 10 and to 20 keep 10 through 20, whereas the
	 * three-argument filterByProperty leaves 10 out.
	 */
	public void filterByToValue(String field, Value max) {
		if (max == null) {
			return;
		}
		switch (max.getType()) {
		case PropertyType.LONG:
			this.where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value<=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(max
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			this.where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value<=? ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field));
			this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(max
					.getDouble())));
			break;
		case PropertyType.DATE:
			if (max.getDate() != null) {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and date(t.value)<=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field));
				this.parameters.add(new SQLParameter(Types.DATE, max.getDate()
						.getTime()));
			}
			break;
		}
	}

	/**
	 * Equality through the property definition, which must exist because it is used unchecked. A
	 * null value keeps only nodes that have a row for the property holding null, so nodes with no
	 * row at all do not match, unlike filterByProperty. Long, double, string, date and reference
	 * are covered; boolean and any other type add no condition.
	 */
	public void filterByEqualValue(String property, Value value) {
		PropertyDefinition field = this.nodeDefinition
				.getPropertyDefinition(property);
		switch (field.getType()) {
		case PropertyType.LONG:
			if (value == null) {
				this.where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value is null ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(
						value.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			if (value == null) {
				this.where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value is null ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(
						value.getDouble())));
			}
			break;
		case PropertyType.STRING:
			if (value == null) {
				this.where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.DATE:
			if (value == null || value.getDate() == null) {
				this.where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND  PKID in (select t.node_id from date_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
			break;

		case PropertyType.REFERENCE:
			if (value == null) {
				this.where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;

		}
	}

	/**
	 * Complement of filterByEqualValue built with NOT IN. Nodes with no row for the property
	 * always pass, so a not-equal-to-5 filter also keeps nodes where the property was never set.
	 * The same types are covered and the same unchecked lookup applies.
	 */
	@Override
	public void filterByNotEqualValue(String property, Value value) {

		PropertyDefinition field = this.nodeDefinition
				.getPropertyDefinition(property);
		switch (field.getType()) {
		case PropertyType.LONG:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.value is null ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.BOOLEAN, new Long(
						value.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			if (value == null) {
				// NOT PKID IN is the same test as the PKID NOT IN used in the other branches.
				this.where
						.append(" AND not PKID in (select t.node_id from double_value t where t.property_id =? and t.value is null ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.DOUBLE, new Double(
						value.getDouble())));
			}
			break;
		case PropertyType.STRING:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from string_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID not in (select t.node_id from string_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.DATE:
			if (value == null || value.getDate() == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from date_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND  PKID not in (select t.node_id from date_value t where t.property_id =? and t.value=? ) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
			break;

		case PropertyType.REFERENCE:
			if (value == null) {
				this.where
						.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value is null) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
			} else {
				this.where
						.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				this.parameters.add(new SQLParameter(Types.VARCHAR, field
						.getID()));
				this.parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;

		}
	}

	/**
	 * Keeps nodes with no row at all for the property. A row holding null still counts as present,
	 * so this keeps fewer nodes than filterByProperty with a null value. Boolean and other types
	 * add no condition.
	 */
	@Override
	public void filterByPropertyNotExist(String property) {

		PropertyDefinition field = this.nodeDefinition
				.getPropertyDefinition(property);
		switch (field.getType()) {
		case PropertyType.LONG:

			this.where
					.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =?) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));

			break;
		case PropertyType.DOUBLE:

			this.where
					.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =?) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));

			break;
		case PropertyType.STRING:

			this.where
					.append(" AND PKID not in (select t.node_id from string_value t where t.property_id =?) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));

			break;
		case PropertyType.DATE:

			this.where
					.append(" AND PKID not in (select t.node_id from date_value t where t.property_id =?) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));

			break;
		case PropertyType.REFERENCE:

			this.where
					.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =?) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));

			break;

		}

	}

	/**
	 * These overloads wrap raw values with the repository's ValueFactory and delegate, so they
	 * follow the null and type rules of the Value-based filterByProperty methods they call.
	 */
	public void filterByProperty(String property, String value) {
		this.filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, boolean value) {
		this.filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, long value) {
		this.filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, Node value) {
		this.filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, long from, long to) {
		this.filterByProperty(property, valueFactory.createValue(from),
				valueFactory.createValue(to));
	}

	public void filterByProperty(String property, double from, double to) {
		this.filterByProperty(property, valueFactory.createValue(from),
				valueFactory.createValue(to));
	}

	public void filterByProperty(String property, Calendar from, Calendar to) {

		this.filterByProperty(property, valueFactory.createValue(from),
				valueFactory.createValue(to));
	}

	/**
	 * Keeps nodes whose date lies strictly outside from..to. A value equal to either bound is
	 * dropped, and so is a node with no date row. Only date properties are accepted, other types
	 * throw IllegalArgumentException, and both Calendars must be non-null because getTime() is
	 * called on them.
	 */
	public void filterByNotEqualProperty(String property, Calendar from,
			Calendar to) {

		PropertyDefinition p = this.nodeDefinition
				.getPropertyDefinition(property);

		switch (p.getType()) {
		case PropertyType.DATE:
			this.where
					.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and (t.value<? or t.value>?) ) ");
			this.parameters.add(new SQLParameter(Types.VARCHAR, p.getID()));
			this.parameters.add(new SQLParameter(Types.DATE, from.getTime()));
			this.parameters.add(new SQLParameter(Types.DATE, to.getTime()));
			break;
		default:
			throw new IllegalArgumentException("unknown type: " + p.getType());
		}

	}

	/**
	 * Matches one calendar day by formatting both sides as year, month and day digits: date_format
	 * on the stored value and SimpleDateFormat, in the JVM default time zone, on the argument.
	 * property is bound directly as the property_id.
	 */
	public void filterBySpecifiedDate(String property, Date date) {
		this.where
				.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and date_format(t.value,'%Y%m%d')=? )");
		this.parameters.add(new SQLParameter(Types.VARCHAR, property));
		if (date != null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			this.parameters.add(new SQLParameter(Types.VARCHAR, dateFormat
					.format(date)));
		} else {
			// The clause is still added for a null date, bound to an empty string instead of a
			// formatted day.
			this.parameters.add(new SQLParameter(Types.VARCHAR, ""));
		}
	}

	/**
	 * Substring match: the value is wrapped in % on both sides, so "abc" becomes "%abc%" and keeps
	 * any stored string containing abc. property is bound directly as the property_id, and a null
	 * value turns into the text null inside the pattern.
	 */
	public void filterByKeywords(String property, String value) {
		this.where
				.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value like ?) ");
		this.parameters.add(new SQLParameter(Types.VARCHAR, property));
		this.parameters.add(new SQLParameter(Types.VARCHAR, "%" + value + "%"));
	}

	/**
	 * Any-of substring match in one subquery, with one like placeholder per element. For {"a","b"}
	 * it binds property, then "%a%" and "%b%". A null or empty array adds nothing.
	 */
	public void filterByKeywords(String property, String[] value) {
		// select t.node_id from string_value t where t.property_id =? and
		// (t.value like ? or t.value like ?)
		if (value != null && value.length > 0) {
			StringBuffer sb = new StringBuffer(" (t.value like ? ");
			for (int i = 1; i < value.length; i++) {
				sb.append(" or t.value like ? ");
			}
			sb.append(")");

			this.where
					.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and ");
			this.where.append(sb.toString());
			this.where.append(" ) ");
			// The property ID is bound before the patterns because its ? comes before the like
			// group in the text.
			this.parameters.add(new SQLParameter(Types.VARCHAR, property));
			for (int i = 0; i < value.length; i++) {
				this.parameters.add(new SQLParameter(Types.VARCHAR, "%"
						+ value[i] + "%"));
			}
		}
	}

	/**
	 * Sorts by a property's stored value by joining its value table as d, with ORDERNO descending
	 * breaking ties. Because this is an inner join, nodes with no row for the property drop out of
	 * the result. Unknown names and types other than string, long, double and date fall back to
	 * ORDERNO in the requested direction.
	 */
	@Override
	public void sortByProperty(String property, boolean asc) {
		PropertyDefinition prop = this.nodeDefinition
				.getPropertyDefinition(property);
		boolean sortByOrd = false;
		if (prop != null) {
			StringBuffer sql = new StringBuffer();
			switch (prop.getType()) {
			case PropertyType.STRING:
				this
						.addFilter(", String_value d  ");
				break;
			case PropertyType.LONG:
				this
						.addFilter(", long_value d  ");
				break;
			case PropertyType.DOUBLE:
				this
						.addFilter(", double_value d  ");
				break;
			case PropertyType.DATE:
				this
						.addFilter(", date_value d  ");
				break;
			default:
				sortByOrd = true;
			}

			if (sortByOrd) {
				if (asc) {
					this.orderBy = " order by ORDERNO asc ";
				} else {
					this.orderBy = " order by ORDERNO desc ";
				}
			} else {
				Vector<Object> vec = new Vector<Object>();
				// Ties d to each node row and to this property. The parameter goes through
				// addFilter, so it takes its place at the point where this text enters where.
				sql.append(" and c.pkid =node_id and d.property_id =? ");
				vec.add(new SQLParameter(Types.VARCHAR, prop.getID()));
				this.addFilter(sql.toString(), this.toParas(vec));
				if (asc) {
					this.orderBy = " order by value asc,ORDERNO desc";
				} else {
					this.orderBy = " order by value desc,ORDERNO desc";
				}
			}
		} else {
			if (asc) {
				this.orderBy = " order by ORDERNO asc ";
			} else {
				this.orderBy = " order by ORDERNO desc ";
			}
		}

	}

	/**
	 * Copies the collected parameters into the array form that addFilter takes; an element that is
	 * not an SQLParameter makes toArray throw ArrayStoreException.
	 */
	private SQLParameter[] toParas(Vector<Object> v) {
		return v.toArray(new SQLParameter[v.size()]);
	}

	/**
	 * Full-text search through a join with the sphinx table. The keywords plus the option suffix
	 * are bound to its query column, weight is added to the select list, and ordering switches to
	 * weight descending. "red car" binds "red car;limit=1000;mode=all". Null, empty or a single
	 * space adds nothing.
	 */
	public void filterByKeywords(String keywords) {
		String sphinxsemode = ";limit=1000;mode=all";
		if (keywords == null || keywords.equals(" ") || keywords.length() == 0) {
			return;
		}

		this.addFilter(", sphinx");
		this.where.append(" and pkid=sphinx.id and query=?");
		this.selections.append(",sphinx.weight as weight ");
		this.parameters.add(new SQLParameter(Types.VARCHAR, keywords
				+ sphinxsemode));
		// Replaces any earlier sort; a later sortByOrdinal or sortByProperty would in turn replace
		// this one.
		this.orderBy = "ORDER BY weight Desc";

	}

	/**
	 * Joins the words with " and " and delegates, so {"red","car"} becomes "red and car". The
	 * array needs at least one element: an empty one throws ArrayIndexOutOfBoundsException at the
	 * last-element read, and a null element becomes the text null.
	 */
	public void filterByKeywords(String[] keywords) {
		StringBuilder keywordsBuilder = new StringBuilder();
		for (int i = 0; i < keywords.length - 1; i++) {
			keywordsBuilder.append(keywords[i] + " and ");
		}
		keywordsBuilder.append(keywords[keywords.length - 1]);
		this.filterByKeywords(keywordsBuilder.toString());
	}

	/**
	 * Appends sql to where unchanged, so it should begin with AND and come with one entry of paras
	 * per placeholder, in order. Null or empty paras append the text alone.
	 */
	public void addFilter(String sql, SQLParameter[] paras) {
		this.where.append(sql);
		if (paras != null && paras.length > 0) {
			int i = 0;
			for (int m = paras.length; i < m; ++i)
				this.parameters.add(paras[i]);
		} else {
			return;
		}

	}

	/**
	 * Appends raw text to the FROM list after "node c". It needs a leading comma and must not
	 * contain placeholders, since no parameters come with it.
	 */
	public void addFilter(String table) {
		this.table.append(table);
	}

	/**
	 * Results are read through nodes(); this method always throws.
	 */
	public RowIterator execute() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps the nodes that nodeID points to through the reference property refPro: the subquery
	 * returns the stored target IDs from nodeID's rows. refPro is bound directly as the
	 * property_id.
	 */
	@Override
	public void filterByRefed(String refPro, String nodeID) {
		this.where
				.append(" AND PKID in (select t.value from reference_value t where t.property_id =? and t.node_id  =?) ");
		this.parameters.add(new SQLParameter(Types.VARCHAR, refPro));
		this.parameters.add(new SQLParameter(Types.VARCHAR, nodeID));
	}

	/**
	 * Replaces any earlier ordering, including the weight or value order. Tables and join
	 * conditions added by sortByProperty stay in place.
	 */
	@Override
	public void sortByOrdinal(boolean asc) {
		if (asc) {
			this.orderBy = " order by ORDERNO asc ";
		} else {
			this.orderBy = " order by ORDERNO desc ";
		}

	}

	/**
	 * Defaults to including the inherited definitions in the type condition.
	 */
	@Override
	public NodeIterator nodes() {
		return this.nodes(true);
	}

	/**
	 * Works on local where and parameter lists that shadow the fields, so repeated calls give the
	 * same SQL and more filters can be added afterwards. With recursive true the type condition is
	 * an IN list made of the leading ? plus one ,? per definition from
	 * getInheritDefinitions(true). Otherwise the single ? takes the constructor's definition ID.
	 */
	@Override
	public NodeIterator nodes(boolean recursive) {
		StringBuffer where = new StringBuffer();
		List<SQLParameter> parameters = new java.util.Vector<SQLParameter>();
		if (recursive) {
			StringBuffer def = new StringBuffer("? ");
			Iterator<NodeDefinition> iterator = this.nodeDefinition
					.getInheritDefinitions(true);
			while (iterator.hasNext()) {
				String id = (iterator.next()).getID();
				def.append(",?");
				// Inherited IDs are bound first, and the own definition ID at the head of
				// this.parameters fills the last slot of the IN list; order inside an IN set makes
				// no difference. With two inherited definitions the list reads (? ,?,?), bound to
				// both inherited IDs and then the own ID.
				parameters.add(new SQLParameter(java.sql.Types.VARCHAR, id));
			}
			where
					.append(" WHERE exists (select * from Node_Type y where y.pkid=c.pkid and y.definition in ("
							+ def.toString() + ")  ) ");
		} else {
			where
					.append(" WHERE exists (select * from Node_Type y where y.pkid=c.pkid and y.definition = ?) ");
		}
		where.append(this.where.toString());
		// Filter parameters follow the definition IDs, which matches the text: type condition
		// first, then the where fragments.
		parameters.addAll(this.parameters);

		StringBuffer query = new StringBuffer("SELECT ");
		query.append(this.selections.toString()); // SELECTION
		query.append(" FROM node c "); // TABLE
		query.append(this.table);
		query.append(where); // FILTER
		query.append(this.orderBy);
		// The count statement reuses table and where but leaves out selections and orderBy. Both
		// statements therefore have the same placeholders and can share parameterArray.
		StringBuffer count = new StringBuffer("SELECT COUNT(*) FROM node c  ");
		count.append(this.table);
		count.append(where); // FILTER
		SQLParameter[] parameterArray = parameters
				.toArray(new SQLParameter[parameters.size()]);
		return new NodeIteratorImpl(this.repository,
				parameterArray, query.toString(), count.toString());
	}

}
