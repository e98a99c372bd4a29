/*
 * Builds one SQL query over the node table, plus a matching row count, from the filter and sort
 * calls made on a single instance. Each filter method picks a per-type value table (string_value,
 * long_value, double_value, date_value, reference_value or boolean_value) from the property's type
 * in nodeDefinition. It appends an "AND PKID ..." subquery to where and pushes its bind values
 * onto parameters in the same order as its placeholders. Sort methods replace orderBy and may
 * append a joined derived table to table, whose binds go to tableParameters. nodes() then joins
 * table, a definition test and where into SELECT and COUNT strings and passes them, with one
 * ordered parameter array, to NodeIteratorImpl. Every fragment must therefore add exactly as many
 * parameters as it has question marks.
 */
package com.braravik.longcon.repository.impl;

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

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class QueryImpl implements InternalQuery {
	//java默认的find,replaceall参数是正则表达式,和dsd停止符不一样，此处用java自带的string.replace替换。
	private String replaceSymbol(String s){
		 // Each stoplist character is replaced by a space in turn, so "a-b.c" becomes "a b c" and
		 // the string length never changes.
		 for(int i=0;i<stoplist.length;i++){
             s=s.replace(stoplist[i], ' ');
         }
		 return s;
	}

	public QueryImpl(InternalRepository repository,
			NodeDefinition definition) {
		this.nodeDefinition = definition;
		this.repository = repository;
		// where starts empty and every filter fragment begins with its own AND, so nodes() can
		// append it directly after the WHERE clause it writes.
		this.where = new StringBuffer("");
		// selections holds the column list and never carries placeholders, which lets the SELECT
		// and COUNT queries share one parameter array.
		this.selections = new StringBuffer(" c.*");
		this.parameters = new Vector<SQLParameter>();
		// The definition ID is always the first entry of parameters; nodes() binds it to the last
		// definition placeholder it writes, ahead of every filter value.
		parameters.add(new SQLParameter(Types.VARCHAR, definition.getID()));

		// This default order by ORDERNO descending holds until a sort or keyword method replaces
		// it.
		this.orderBy = " order by ORDERNO desc ";
		this.table = new StringBuffer("");
		// Binds for table fragments are kept apart from the filter binds because the table text
		// sits before the WHERE clause, so its placeholders come first.
		this.tableParameters = new Vector<SQLParameter>();

		valueFactory = this.repository.getValueFactory();
	}
	
	//筛选父节点
	public void filterByParent(Node parent, boolean recursive) {
		// Without recursion only direct children of parent match. The recursive subquery uses
		// CONNECT BY to collect parent and every node below it through PARENT_ID, and a row
		// matches when its parent is in that set, so descendants at any depth qualify. Both
		// branches bind one parameter, the parent's ID.
		if (!recursive) {
			where.append(" AND PARENT_ID =? ");
			parameters.add(new SQLParameter(Types.VARCHAR, parent.getID()));
		} else {
			where
					.append(" and  exists (select * from NODE t where t.pkid=c.parent_id start with t.pkid = ? connect by prior PKID = PARENT_ID) ");
			parameters.add(new SQLParameter(Types.VARCHAR, parent.getID()));
		}
	}

	/**
	 * 添加 属性筛选条件，value代表是属性value
	 * 
	 * @see PropertyDefinitionImpl#getType()
	 * @param field
	 * @param value
	 */
	public void filterByProperty(String field, Value value) {
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// An unknown field name adds no condition here, while most other property filters call
		// getType() on the definition directly and so throw NullPointerException for such a name.
		if (property == null) {
			return;
		}
		switch (property.getType()) {
		case PropertyType.BOOLEAN:
			// A null value matches nodes with no non-null boolean for this property. false matches
			// nodes lacking a stored '1' for it or lacking any boolean_value row. true binds the
			// flag and requires an exact stored match.
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from boolean_value t where t.property_id =? and t.value is not null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else if (value.getBoolean() == false) {
				where
						.append(" AND (PKID not in (select t.node_id from boolean_value t where t.property_id =? and t.value = '1') or PKID not in (select t.node_id from boolean_value t)) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from boolean_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.BOOLEAN,
						new Boolean(value.getBoolean())));
			}
			break;
		case PropertyType.STRING:
			// For strings, and for references below, null or a Value whose equals accepts ""
			// matches nodes with no non-null value for the property or with no row in that table
			// at all. Any other value must match the stored string exactly.
			if (value == null || value.equals("")) {
				where
						.append(" AND (PKID not in (select t.node_id from string_value t where t.property_id =? and t.value is not null) or PKID not in (select t.node_id from string_value t)) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		case PropertyType.LONG:
			// null matches nodes without a non-null value. A Value whose equals accepts 0 or 0.0
			// matches a stored 0 or a node with no long_value row, so a missing number counts as
			// zero. Any other value needs an exact match.
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.value is not null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else if (value.equals(0) || value.equals(0.00)) {
				where
						.append("AND (PKID in (select t.node_id from long_value t where t.property_id =? and t.value = 0) or PKID not in (select t.node_id from long_value t) ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.valuE=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value
						.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			// Doubles follow the same three cases as longs, against double_value.
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =? and t.value is not null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else if (value.equals(0) || value.equals(0.00)) {
				where
						.append("AND (PKID in (select t.node_id from double_value t where t.property_id =? and t.value = 0) or PKID not in (select t.node_id from double_value t) ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append("AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value = ?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.BOOLEAN,
						new Double(value.getDouble())));
			}
			break;
		case PropertyType.DATE:
			// A null Value, or one holding no date, matches nodes with no non-null date. Otherwise
			// the date is bound as Types.DATE through getDate().getTime() and must match exactly.
			if (value == null || value.getDate() == null) {
				where
						.append(" AND (PKID not in (select t.node_id from date_value t where t.property_id =? and t.value is not null) or PKID not in (select t.node_id from date_value t)) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.DATE, value.getDate()
						.getTime()));
			}
			break;
		case PropertyType.REFERENCE:
			if (value == null || value.equals("")) {
				where
						.append(" AND (PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value is not null) or PKID not in (select t.node_id from reference_value t)) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
				parameters.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		// A type with no case here is rejected with IllegalArgumentException rather than ignored.
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
	}

	/**
	 * 按属性范围筛选
	 * 
	 * @param field
	 * @param valueFrom
	 * @param valueTo
	 */
	public void filterByProperty(String field, Value valueFrom, Value valueTo) {
		// field must be defined on nodeDefinition, since its definition is used without a null
		// check.
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);

		// Long and double ranges are open at the start and closed at the end, date ranges the
		// reverse. For example, from=10, to=20 on a long matches 11 to 20 but not 10, while a date
		// range includes from and stops just before to. Any other type throws.
		switch (property.getType()) {
		case PropertyType.LONG:
			where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>? and t.value<=? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(valueFrom
					.getLong())));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(valueTo
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>? and t.value<=? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(valueFrom
					.getDouble())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(valueTo
					.getDouble())));
			break;
		case PropertyType.DATE:
			where
					.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value>=? and t.value<? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, property.getID()));
			parameters.add(new SQLParameter(Types.DATE, valueFrom.getDate()
					.getTime()));
			parameters.add(new SQLParameter(Types.DATE, valueTo.getDate()
					.getTime()));
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
	}

	public void filterByNotEqualProperty(String property, Calendar from,
			Calendar to) {
		// Matches nodes whose stored date lies strictly before from or strictly after to, so a
		// date equal to either bound is excluded. Nodes without a date row for the property never
		// match, because the test is PKID in. Only DATE properties are accepted.
		PropertyDefinition p = nodeDefinition.getPropertyDefinition(property);

		switch (p.getType()) {
		case PropertyType.DATE:
			where
					.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and (t.value<? or t.value>?) ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, p.getID()));
			parameters.add(new SQLParameter(Types.DATE, from.getTime()));
			parameters.add(new SQLParameter(Types.DATE, to.getTime()));
			break;
		default:
			throw new IllegalArgumentException("unknown type: " + p.getType());
		}
	}

	/**
	 * 筛选大于等于属性值
	 * 
	 * @see #filterByProperty(String, Value, Value)
	 * @param field
	 * @param min
	 */
	public void filterByFromValue(String field, Value min) {
		if (min == null) { // without limit
			return;
		}

		PropertyDefinition pd = nodeDefinition.getPropertyDefinition(field);
		switch (pd.getType()) {
		case PropertyType.LONG:
			// With a negative minimum, nodes with no row in long_value also pass. With min=-5, a
			// node storing -3 and a node storing nothing both match, while min=0 matches only
			// stored values of 0 or more. The sign test uses getDouble() even for long properties.
			if (min.getDouble() < 0) {
				where
						.append(" AND (PKID in (select t.node_id from long_value t where t.property_id =? and t.value>=? ) or PKID not in (select t.node_id from long_value t)) ");
			} else {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>=? ) ");
			}
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(min
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			if (min.getDouble() < 0) {
				where
						.append(" AND (PKID in (select t.node_id from double_value t where t.property_id =? and t.value>=? ) or PKID not in (select t.node_id from double_value t)) ");
			} else {
				where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>=? ) ");
			}
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(min
					.getDouble())));
			break;
		case PropertyType.DATE:
			// trunc keeps only the stored day, so any time on the minimum's day passes when min is
			// at midnight. A null date adds nothing, and types other than long, double and date
			// add nothing either.
			if (min.getDate() != null) {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and trunc(t.value)>=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field));
				parameters.add(new SQLParameter(Types.DATE, min.getDate()
						.getTime()));
			}
		default:
			break;
		}
	}

	public void filterGreaterThan(String field, Value value) {
		// The comparison is strict, and unlike filterByFromValue and filterByToValue it never
		// admits nodes lacking a value row. The date comparison keeps the time of day.
		if (value == null) {
			return;
		}
		PropertyDefinition pd = nodeDefinition.getPropertyDefinition(field);
		switch (pd.getType()) {
		case PropertyType.LONG:
			where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value>? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value>? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
					.getDouble())));
			break;
		case PropertyType.DATE:
			if (value.getDate() != null) {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value>? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field));
				parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
		default:
			break;
		}
	}

	public void filterLessThan(String field, Value value) {
		if (value == null) {
			return;
		}
		// Mirrors filterGreaterThan with a strict less-than. A null value or null date adds
		// nothing, and types other than long, double and date are ignored.
		PropertyDefinition pd = nodeDefinition.getPropertyDefinition(field);
		switch (pd.getType()) {
		case PropertyType.LONG:
			where
					.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value<? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			where
					.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value<? ) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
					.getDouble())));
			break;
		case PropertyType.DATE:
			if (value.getDate() != null) {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value<? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field));
				parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
		default:
			break;
		}
	}

	/**
	 * 按属性小于等于筛选
	 */
	public void filterByToValue(String field, Value max) {
		if (max == null) { // without limit
			return;
		}
		PropertyDefinition pd = nodeDefinition.getPropertyDefinition(field);
		switch (pd.getType()) {
		case PropertyType.LONG:
			// A positive maximum also admits nodes with no row in the value table. max=100 matches
			// a stored 40 and a node with no number, while max=0 or below matches only stored
			// values up to it.
			if (max.getDouble() > 0) {
				where
						.append(" AND (PKID in (select t.node_id from long_value t where t.property_id =? and t.value<=? ) or PKID not in (select t.node_id from long_value t)) ");
			} else {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value<=? ) ");
			}
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.BOOLEAN, new Long(max
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			if (max.getDouble() > 0) {
				where
						.append(" AND (PKID in (select t.node_id from double_value t where t.property_id =? and t.value<=? ) or PKID not in (select t.node_id from double_value t)) ");
			} else {
				where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value<=? ) ");
			}
			parameters.add(new SQLParameter(Types.VARCHAR, field));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(max
					.getDouble())));
			break;
		case PropertyType.DATE:
			// trunc keeps only the stored day, so a value late on the maximum's day still passes a
			// max set to that day's midnight.
			if (max.getDate() != null) {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and trunc(t.value)<=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field));
				parameters.add(new SQLParameter(Types.DATE, max.getDate()
						.getTime()));
			}
		default:
			break;
		}
	}

	public void filterByEqualValue(String property, Value value) {
		PropertyDefinition field = nodeDefinition
				.getPropertyDefinition(property);
		// Here null means a row exists whose value is null, unlike filterByProperty, where null
		// means no non-null value is stored. Types with no case, such as BOOLEAN, add no
		// condition.
		switch (field.getType()) {
		case PropertyType.STRING:
			if (value == null) {
				where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value is null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters
						.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		case PropertyType.LONG:
			if (value == null) {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value is null ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.vAlue=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value
						.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			// Only for doubles does a Value equal to 0 also admit nodes with no double_value row;
			// long equality has no such widening.
			if (value == null) {
				where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value is null ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else if (value.equals(0) || value.equals(0.00)) {
				where
						.append(" AND (PKID in (select t.node_id from double_value t where t.property_id =? and t.value = 0) or PKID not in (select t.node_id from double_value t) ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
						.getDouble())));
			}
			break;
		case PropertyType.DATE:
			if (value == null || value.getDate() == null) {
				where
						.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and t.value is null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND  PKID in (select t.node_id from date_value t where t.property_id =? and t.value=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
			break;
		case PropertyType.REFERENCE:
			if (value == null) {
				where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value is null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters
						.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按属性不等于增添筛选条件
	 * 
	 * @see #filterByProperty(String, Value, Value)
	 * @param property
	 * @param value
	 */
	public void filterByNotEqualValue(String property, Value value) {
		PropertyDefinition field = nodeDefinition
				.getPropertyDefinition(property);
		// For strings, null selects nodes whose stored string is not null after trim, which in
		// Oracle also leaves out all-blank strings. Any other string selects nodes storing a
		// different value, so nodes with no row do not match.
		switch (field.getType()) {
		case PropertyType.STRING:
			if (value == null) {
				where
						.append(" AND PKID  in (select t.node_id from string_value t where t.property_id =? and trim(t.value) is not null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID  in (select t.node_id from string_value t where t.property_id =? and t.value!=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters
						.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		// For long, double, date and reference, a non-null value other than the zero case uses NOT
		// IN, so nodes without any row for the property pass. A zero number instead requires a
		// stored non-zero value, and null excludes only nodes whose stored value is null.
		case PropertyType.LONG:
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.value is null ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else if (value.equals(0) || value.equals(0.00)) {
				where
						.append(" AND PKID in (select t.node_id from long_value t where t.property_id =? and t.value != 0 ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =? and t.vaLue=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.BOOLEAN, new Long(value
						.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =? and t.value is null ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else if (value.equals(0) || value.equals(0.00)) {
				where
						.append(" AND PKID in (select t.node_id from double_value t where t.property_id =? and t.value != 0 ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =? and t.value=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
						.getDouble())));
			}
			break;
		case PropertyType.DATE:
			if (value == null || value.getDate() == null) {
				where
						.append(" AND PKID not in (select t.node_id from date_value t where t.property_id =? and t.value is null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND  PKID not in (select t.node_id from date_value t where t.property_id =? and t.value=? ) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters.add(new SQLParameter(Types.DATE, value
						.getDate().getTime()));
			}
			break;
		case PropertyType.REFERENCE:
			if (value == null) {
				where
						.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value is null) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			} else {
				where
						.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =? and t.value=?) ");
				parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
				parameters
						.add(new SQLParameter(Types.VARCHAR, value.getString()));
			}
			break;
		default:
			break;
		}

	}

	public void filterByPropertyNotExist(String property) {
		PropertyDefinition field = nodeDefinition
				.getPropertyDefinition(property);
		// Matches nodes with no row at all for the property in its type's table, so a row holding
		// null still counts as existing. BOOLEAN and unknown types add nothing.
		switch (field.getType()) {
		case PropertyType.STRING:
			where
					.append(" AND PKID not in (select t.node_id from string_value t where t.property_id =?) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			break;
		case PropertyType.LONG:
			where
					.append(" AND PKID not in (select t.node_id from long_value t where t.property_id =?) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			break;
		case PropertyType.DOUBLE:
			where
					.append(" AND PKID not in (select t.node_id from double_value t where t.property_id =?) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			break;
		case PropertyType.DATE:
			where
					.append(" AND PKID not in (select t.node_id from date_value t where t.property_id =?) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			break;
		case PropertyType.REFERENCE:
			where
					.append(" AND PKID not in (select t.node_id from reference_value t where t.property_id =?) ");
			parameters.add(new SQLParameter(Types.VARCHAR, field.getID()));
			break;
		default:
			break;
		}
	}

	/**
	 * add a value filter, the value is a instance of StringValue
	 * 
	 * @see #filterByProperty(String, Value, Value)
	 * @param property
	 * @param value
	 */
	public void filterByProperty(String property, String value) {
		// These overloads only wrap the argument through the repository's ValueFactory and
		// delegate, so the null, zero and range rules of the Value-based methods apply unchanged.
		filterByProperty(property, valueFactory.createValue(value));
	}

	/**
	 * add a value filter, the value is a instance of BooleanValue
	 * 
	 * @see #filterByProperty(String, Value, Value)
	 * @param property
	 * @param value
	 */
	public void filterByProperty(String property, boolean value) {
		filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, long value) {
		filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, Node value) {
		filterByProperty(property, valueFactory.createValue(value));
	}

	public void filterByProperty(String property, long from, long to) {
		filterByProperty(property, valueFactory.createValue(from), valueFactory.createValue(to));
	}

	public void filterByProperty(String property, double from, double to) {
		filterByProperty(property, valueFactory.createValue(from), valueFactory.createValue(to));
	}

	public void filterByProperty(String property, Calendar from, Calendar to) {
		filterByProperty(property, valueFactory.createValue(from), valueFactory.createValue(to));
	}

	public void filterBySpecifiedDate(String property, Date date) {
		where
				.append(" AND PKID in (select t.node_id from date_value t where t.property_id =? and to_char(t.value, 'yyyyMMdd')=? )");
		// The stored date is formatted by to_char as yyyyMMdd and compared with the argument
		// formatted the same way, so the match is by calendar day and ignores time.
		parameters.add(new SQLParameter(Types.VARCHAR, property));
		if (date != null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			parameters
					.add(new SQLParameter(Types.VARCHAR, dateFormat.format(date)));
		} else {
			// A null date still binds one parameter, so the bind count keeps matching the two
			// placeholders.
			parameters.add(new SQLParameter(Types.VARCHAR, ""));
		}
	}

	/**
	 * The value is wrapped in % on both sides for LIKE, so "ab" matches "xaby"; any % or _ inside
	 * value also acts as a wildcard.
	 */
	public void filterByKeywords(String property, String value) {
		where
				.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and t.value like ?) ");
		parameters.add(new SQLParameter(Types.VARCHAR, property));
		parameters
				.add(new SQLParameter(Types.VARCHAR, "%" + value + "%"));
	}

	public void filterByKeywords(String property, String[] value) {
		if (value == null || value.length <= 0) {
			return;
		}

		// One LIKE per keyword is joined by OR. {"a","b","c"} yields " (t.value like ?  or t.value
		// like ?  or t.value like ? )" and binds property followed by "%a%", "%b%", "%c%". A null
		// or empty array adds nothing.
		StringBuffer sb = new StringBuffer(" (t.value like ? ");
		for (int i = 1; i < value.length; i++) {
			sb.append(" or t.value like ? ");
		}
		sb.append(")");
		where
				.append(" AND PKID in (select t.node_id from string_value t where t.property_id =? and ");
		where.append(sb.toString());
		where.append(" ) ");

		parameters.add(new SQLParameter(Types.VARCHAR, property));
		for (int i = 0; i < value.length; i++) {
			parameters.add(new SQLParameter(Types.VARCHAR, "%" + value[i]
					+ "%"));
		}

	}

	// 按属性排序
	public void sortByProperty(String property, boolean asc) {
		PropertyDefinition prop = nodeDefinition
				.getPropertyDefinition(property);
		// These flags pick the ORDER BY form: sortByOrd for types with no table to join,
		// sortByNumber for long and double, sortByString for strings. Dates set none and take the
		// final plain branch.
		boolean sortByOrd = false;
		boolean sortByNumber = false;
		boolean sortByString = false;
		if (prop != null) {
			StringBuffer sql = new StringBuffer();
			switch (prop.getType()) {
			case PropertyType.STRING:
				// The derived table d, holding this property's rows, is appended to table. Its
				// bind goes to tableParameters because it comes before the WHERE clause in the
				// final SQL.
				this.addFilter(", (select * from String_value where property_id=?) d  ");
				tableParameters.add(new SQLParameter(Types.VARCHAR, property));
				sortByString = true;
				break;
			case PropertyType.LONG:
				this.addFilter(", (select * from long_value where property_id=?) d  ");
				tableParameters.add(new SQLParameter(Types.VARCHAR, property));
				sortByNumber = true;
				break;
			case PropertyType.DOUBLE:
				this.addFilter(", (select * from double_value where property_id=?) d  ");
				tableParameters.add(new SQLParameter(Types.VARCHAR, property));
				sortByNumber = true;
				break;
			case PropertyType.DATE:
				this.addFilter(", (select * from date_value where property_id=?) d  ");
				tableParameters.add(new SQLParameter(Types.VARCHAR, property));
				break;
			default:
				sortByOrd = true;
				break;
			}
			// Types without a joined table, such as BOOLEAN and REFERENCE, fall back to ORDERNO
			// with explicit null placement.
			if (sortByOrd) {
				if (asc)
					orderBy = " order by ORDERNO asc nulls first";
				else
					orderBy = " order by ORDERNO desc nulls last";
			} else {

				Vector<Object> vec = new Vector<Object>();
				// Oracle's (+) makes this an outer join on d, so nodes without a value row stay in
				// the result with a null value. vec is empty, so this filter adds no parameters.
				sql.append(" and c.pkid =node_id(+) ");
				this.addFilter(sql.toString(), toParas(vec));
				if (sortByNumber) {
					// Missing numbers sort as 0, so ascending over 5, missing and -2 gives -2,
					// missing, 5. Ties fall back to ORDERNO descending.
					if (asc)
						orderBy = " order by nvl(value,0) asc nulls first,ORDERNO desc";
					else
						orderBy = " order by nvl(value,0) desc nulls last,ORDERNO desc";
				}

				else if (sortByString) {
					// Strings are ordered by Oracle's Chinese pinyin linguistic sort through
					// nlssort, with nulls first when ascending and last when descending.
					if (asc)
						orderBy = " order by nlssort(nvl(value,null),'NLS_SORT=SCHINESE_PINYIN_M') asc nulls first,ORDERNO desc";
					else
						orderBy = " order by nlssort(nvl(value,null),'NLS_SORT=SCHINESE_PINYIN_M') desc nulls last,ORDERNO desc";
				}

				else if (asc)
					orderBy = " order by nvl(value,null) asc nulls first,ORDERNO desc";
				else
					orderBy = " order by nvl(value,null) desc nulls last,ORDERNO desc";

			}
		} else {
			// An undefined property name sorts by ORDERNO only and joins no table.
			if (asc)
				orderBy = " order by ORDERNO asc ";
			else
				orderBy = " order by ORDERNO desc ";
		}

	}

	private SQLParameter[] toParas(Vector<?> v) {
		// Every element must be an SQLParameter, otherwise toArray throws ArrayStoreException.
		return v.toArray(new SQLParameter[v.size()]);
	}

	// 全文检索前替换为空格的符号
	private static final char[] stoplist = { '~', '!', '#', '$', '%', '^',
			'&', '*', '(', ')', '_', '+', '-', '=', '\\', '|', '{', '}', '[',
			']', ':', ';', '"', '<', '>', ',', '.', '/', '?', '\'' };

	/**
	 * 全文检索
	 * 
	 * @see #filterByKeywords(String[])
	 * @param keywords
	 */
	public void filterByKeywords(String keywords) {
		// Null, empty and single-space input is rejected both before and after stripping, since
		// stripping can empty the text: "!!" becomes two spaces, trims to "" and adds nothing.
		if (keywords == null || keywords.equals(" ") || keywords.length() == 0)
			return;
		keywords = replaceSymbol(keywords).trim();
		if (keywords == null || keywords.equals(" ") || keywords.length() == 0)
			return;
		
		where
				.append(" and (contains(c.string_index,?, 1)>0 or contains(c.clob_index,?, 2 ) >0 ) ");
		// Oracle Text contains runs against both index columns under labels 1 and 2. score(1) and
		// score(2) read each label's relevance, and their sum is selected as score. The same
		// keywords are bound twice, once for each contains.
		selections.append(", score(1)+score(2) score ");

		parameters.add(new SQLParameter(Types.VARCHAR, keywords));
		parameters.add(new SQLParameter(Types.VARCHAR, keywords));
		
		// This replaces any earlier sort, ordering first by the string_index score and then by the
		// combined score; a later sort call replaces it in turn.
		orderBy = "ORDER BY score(1) desc,score Desc";
	}

	/**
	 * 过滤关键词
	 * 
	 * @param keywords
	 */
	public void filterByKeywords(String[] keywords) {
		// Keywords are joined with " and ", so {"red","car"} becomes "red and car" before being
		// passed to contains. At least one element is required: with an empty array,
		// keywords.length - 1 is -1 and the access throws.
		StringBuilder keywordsBuilder = new StringBuilder();

		for (int i = 0; i < keywords.length - 1; i++) {
			keywordsBuilder.append(keywords[i] + " and ");
		}
		keywordsBuilder.append(keywords[keywords.length - 1]);
		filterByKeywords(keywordsBuilder.toString());

	}

	/**
	 * sql is appended verbatim and must begin with its own connector such as AND. paras are added
	 * in array order and must line up with the placeholders in sql; null or empty paras add text
	 * only.
	 */
	public void addFilter(String sql, SQLParameter[] paras) {
		where.append(sql);
		if (paras == null || paras.length <= 0) {
			return;
		}

		for (int m = 0, i = paras.length; m < i; m++) {
			parameters.add(paras[m]);
		}
	}

	public void addFilter(String table) {
		// The text goes right after "FROM node c" in both queries, so it must start with a comma
		// or a join. Its bind values belong in tableParameters, which this method does not touch.
		this.table.append(table);
	}

	public RowIterator execute() {
		// This always throws; results are read through nodes().
		throw new UnsupportedOperationException();
	}

	/**
	 * 添加引用过滤
	 * 
	 * @param refPro
	 * @param nodeID
	 */
	public void filterByRefed(String refPro, String nodeID) {
		where
				.append(" AND PKID in (select t.value from reference_value t where t.property_id =? and t.node_id  =?) ");
		// Selects the nodes that nodeID points to through reference property refPro: PKID is
		// compared with the stored reference values of nodeID's rows, not with their node_id.
		parameters.add(new SQLParameter(Types.VARCHAR, refPro));
		parameters.add(new SQLParameter(Types.VARCHAR, nodeID));
	}

	public void sortByOrdinal(boolean asc) {
		// This replaces any earlier order, including one set by keyword search or sortByProperty,
		// though a table joined by sortByProperty stays in place.
		if (asc)
			orderBy = " order by ORDERNO asc ";
		else
			orderBy = " order by ORDERNO desc ";
	}

	private NodeDefinition nodeDefinition;

	private InternalRepository repository;

	/**
	 * Starts as " c.*"; keyword search appends a score column.
	 */
	private StringBuffer selections;

	private StringBuffer table;

	private List<SQLParameter> tableParameters;

	private StringBuffer where;

	/**
	 * Binds for where, in placeholder order, beginning with the definition ID.
	 */
	private List<SQLParameter> parameters;

	/**
	 * Holds a whole ORDER BY clause, which is replaced, never appended to.
	 */
	private String orderBy;

	private ValueFactory valueFactory;

	public NodeIterator nodes() {
		// Defaults to also matching nodes typed with any definition returned by
		// getInheritDefinitions(true).
		return nodes(true);
	}

	public NodeIterator nodes(boolean recursive) {
		// The local where and parameters shadow the fields, so building the query leaves the
		// instance unchanged and nodes() can be called again after more filters.
		StringBuffer where = new StringBuffer();
		List<SQLParameter> parameters = new Vector<SQLParameter>();
		parameters.addAll(this.tableParameters);
		if (recursive) {
			// The IN list starts with one "?" and gains ",?" for each inherited definition, whose
			// IDs are pushed now. The definition ID, as the first entry of this.parameters, then
			// fills the last slot. With two inherited IDs A and B, the list "? ,?,?" is bound to
			// A, B and the definition ID. The non-recursive "= ?" is bound by that same first
			// entry.
			StringBuffer definitions = new StringBuffer("? ");
			Iterator<NodeDefinition> iterator = nodeDefinition.getInheritDefinitions(true);
			while (iterator.hasNext()) {
				String id = iterator.next().getID();
				definitions.append(",?");
				parameters.add(new SQLParameter(Types.VARCHAR, id));
			}
			where
					.append(" WHERE exists (select * from Node_Type y where y.pkid=c.pkid and y.definition in ("
							+ definitions.toString() + ")  ) ");
		} else {
			where
					.append(" WHERE exists (select * from Node_Type y where y.pkid=c.pkid and y.definition = ?) ");
		}
		// 此处this代表当前对象，区别于上面的where,此where指filterbyProperty等方法所拼接sql。
		where.append(this.where.toString());
		// Bind order now matches the text: table placeholders, then definition placeholders, then
		// filter placeholders.
		parameters.addAll(this.parameters);

		// query string
		StringBuffer query = new StringBuffer("SELECT ");
		query.append(selections.toString());
		query.append(" FROM node c ");
		query.append(table);
		query.append(where);
		query.append(orderBy);

		// count string
		StringBuffer count = new StringBuffer("SELECT COUNT(*) FROM node c  ");
		// The count reuses table and where but not selections or orderBy; neither of those holds
		// placeholders, so the same parameter array serves both statements.
		count.append(table);
		count.append(where);

		// iterator
		SQLParameter[] parameterArray = parameters
				.toArray(new SQLParameter[parameters.size()]);
		return new NodeIteratorImpl(repository, parameterArray,
				query.toString(), count.toString());
	}

}
