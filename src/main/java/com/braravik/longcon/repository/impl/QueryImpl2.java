/*
 * Builds the Oracle SQL text for finding nodes of a given definition and of the definitions
 * returned by getInheritDefinitions(true). It works as a builder: filter and sort calls add to
 * shared state until nodes() assembles the statements. The constructor seeds the type condition
 * and its bind values. Each filter joins a per-property value table under an alias sN through
 * appendTableNames, adds its conditions to whereTmp, and adds its bind values to parameters in the
 * same order as its placeholders. Sort calls replace orderBy, and nothing is ever removed. nodes()
 * combines the base WHERE, the alias links and the filter conditions into a select and a count
 * statement that share one parameter array.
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
import com.braravik.longcon.repository.dao.oracle2.QName;

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 限制查询实现类.
 */
public class QueryImpl2 implements InternalQuery {

	/**
	 * 存储库实例对象
	 */
	private InternalRepository repository;

	/**
	 * 值工厂
	 */
	private ValueFactory valueFactory;

	/**
	 * 参数列表
	 */
	private List<SQLParameter> parameters;

	/**
	 * 查询条件选择附加
	 */
	private StringBuffer selections;

	/**
	 * 查询条件表附加 例如 : from node c,string_value s
	 */
	private StringBuffer table;

	/**
	 * 查询条件tmp,方便各种条件拼装
	 */
	private StringBuffer whereTmp;

	/**
	 * 查询条件 where子句
	 */
	private StringBuffer where;

	/**
	 * 排序附加 例如 order by xxx desc|acs
	 */
	private String orderBy;

	/**
	 * 节点定义
	 */
	private NodeDefinition nodeDefinition;

	/**
	 * 附加表的快速初始化
	 */
	private StringBuffer tabletmp;

	/**
	 * 附加表个数
	 */
	private int countValueTables = 0;

	/**
	 * 已经附加过的表的快捷判断
	 */
	private List<String> appendedTables = new ArrayList<String>();

	/**
	 * 日志对象
	 */
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * 构造.
	 *
	 * @param repository
	 *            存储库实例对象
	 * @param definition
	 * 			    所要查询的节点定义
	 */
	public QueryImpl2(InternalRepository repository, NodeDefinition definition) {
		// The constructor leaves the query matching each node that has a NODE_TYPE row with its
		// PKID whose DEFINITION is the given definition or one of its inherited definitions.
		this.nodeDefinition =definition;
		this.repository = repository;
		// whereTmp collects the filter conditions, each beginning with " and", so they can follow
		// the closed EXISTS directly when nodes() joins them.
		whereTmp = new StringBuffer("");
		where = new StringBuffer("");
		// Starts as every node column; filterByKeywords adds score(1) after it, which carries no
		// placeholder.
		selections = new StringBuffer("c.*");
		// Parameters bind by position, so this list must stay in the order of the ? placeholders
		// in where followed by those in whereTmp.
		parameters = new Vector<SQLParameter>();
		// The definition's own ID binds the "? " that opens the first IN list below.
		parameters.add(new SQLParameter(Types.VARCHAR, definition.getID()));
		// 每1000个定义另起一个IN子句
		StringBuffer definitions = new StringBuffer("AND (y.DEFINITION IN (? ");
		// i counts the placeholders already written, starting at 1 for the definition's own ID.
		// Every 1000th one opens a new "or y.DEFINITION IN (" list, because Oracle rejects IN
		// lists of more than 1000 expressions. With 2500 inherited definitions (2501 IDs), the
		// lists hold 1000, 1000 and 501 placeholders.
		int i = 1;
		Iterator<NodeDefinition> iterator = definition.getInheritDefinitions(
				true);
		while (iterator.hasNext()) {
			String id = iterator.next().getID();
			if (i % 1000 != 0) {
				definitions.append(",?");
			} else {
				definitions.append(") or y.DEFINITION IN (?");
			}
			// Each inherited ID is added right after its placeholder is written, so iteration
			// order fixes the binding order.
			parameters.add(new SQLParameter(Types.VARCHAR, id));
			i++;
		}

		where.append(" WHERE EXISTS (SELECT y.PKID FROM NODE_TYPE y ")
				.append("WHERE y.PKID=c.PKID "+definitions.toString()+"))");
		// The default order is ORDERNO descending until sortByOrdinal, sortByProperty or
		// filterByKeywords replaces it. The where text is left with its "EXISTS (" still open;
		// mountTablesToWhere closes it.
		orderBy=" order by ORDERNO desc ";
		// appendTableNames extends this FROM list with ",<table> sN " for each distinct value
		// table.
		table = new StringBuffer(" FROM node c");
		// valueFactory wraps the plain Java arguments of the convenience overloads into Value
		// objects for the main filter methods.
		valueFactory = this.repository.getValueFactory();
		tabletmp = new StringBuffer("");
	}

	/**
	 * 附加表的逻辑.
	 *
	 * @param tabletmp
	 * @return
	 */
	private int appendTableNames(StringBuffer tabletmp) {
		// A table name already in appendedTables reuses its alias, so two filters on one property
		// test the same row. Index k of appendedTables holds the table aliased s(k+1). For
		// example, the first new table gets s1 and a second gets s2, while a repeat of the first
		// finds index 0 and returns 1.
		int index = isThisTableAppended(tabletmp);
		// 说明附加的表还没有,此时可以附加,并把附加的表加入表集合中
		if (index == -1) {
			// countValueTables is both the number of aliases and the number of the newest one;
			// mountTablesToWhere relies on aliases running from s1 to this count without gaps.
			countValueTables++;
			table.append(",").append(tabletmp).append(" ").append("s"+countValueTables).append(" ");
			// The name is stored as a String because tabletmp is emptied and reused by the next
			// filter call.
			appendedTables.add(tabletmp.toString());
			return countValueTables;
		} 
        // Turns the zero-based list index into the one-based alias number.
        return ++index;
	}

	/**
	 * 判断要附加的表是否已经存在在要附加的表中
	 * 返回-1说明没有附加过,与当前的一致,进行递增。
	 * @param table
	 *            要附加的表
	 * @return
	 */
	private int isThisTableAppended(StringBuffer table) {
		// Names compare ignoring case, so names that differ only in case share one alias.
		if (appendedTables.isEmpty()) {
			return -1;
		}
		// 循环去看一看
		for (int tno = 0; tno < appendedTables.size(); tno++) {
			if (table.toString().equalsIgnoreCase(appendedTables.get(tno))) {
				// Zero-based position; appendTableNames adds one to get the alias number.
				return tno;
			}
		}
		return -1;
	}

	/**
	 * 把要查询附加的表映射到大的where条件中.
	 */
	private void mountTablesToWhere() {
		//把其余附加的表的条件,也加入到where中
		where.append(")");
		// The ")" just appended closes the "EXISTS (" that the constructor opened. Each statement
		// built by nodes() needs this done exactly once, before whereTmp is appended.
		if (countValueTables < 2) {
			return;
		} else {
			// Every value table after the first is tied to s1 by node ID, so all aliases describe
			// the same node. With one table or none there is nothing to link. With three tables
			// this adds s1 = s2 and s1 = s3. An outer-joined alias with no row for the node reads
			// as the node's own ID, so the link keeps that outer join.
			for (int i = 2; i <= countValueTables; i++) {
				where.append(" and nvl(s1.node_id, c.pkid) = nvl(s").append(i).append(".node_id, c.pkid)");
			}
		}
	}

	/**
	 * @see
	 * com.braravik.longcon.repository.Query#nodes()
	 */
	public NodeIterator<Node> nodes() {
		return this.nodes(true);
	}

	//TODO:目前不支持不递归的查找,只能递归.
	public NodeIterator<Node> nodes(boolean recursive) {
		// The select is "SELECT " + selections + the FROM list + where with alias links + whereTmp
		// + orderBy. Only where and whereTmp hold placeholders, so the parameter list lines up
		// with them in that order.
		StringBuffer query = new StringBuffer("SELECT ");
		query.append(this.selections.toString());
		query.append(this.table);
		// where is cut back to this length below, so another call builds the same statements.
		int whereLength = where.length();
		mountTablesToWhere();
		where.append(whereTmp);
		query.append(where);
		query.append(orderBy);
		
		// The count statement reuses the same FROM, WHERE and ORDER BY text, so it holds exactly
		// the select's placeholders and takes the same parameter array.
		StringBuffer count = new StringBuffer("SELECT COUNT(*) ");
		count.append(table);
		count.append(where);
		count.append(orderBy);
		where.setLength(whereLength);
		// The array holds the parameters as of this call; filters added afterwards change the list
		// but not this array.
		SQLParameter[] parameters =
			this.parameters.toArray(new SQLParameter[this.parameters.size()]);

		log.trace("test: " + query.toString());
		log.trace("test: " + count.toString());
		log.trace("appendTable: "+countValueTables);
		// Both statements and their shared bind values go to NodeIteratorImpl together.
		return new NodeIteratorImpl<Node>(this.repository, parameters,
					   query.toString(), count.toString());
	}

	/**
	 * @see
	 * com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterByProperty(String field, Value value) {
		// An undefined field name makes the call do nothing.
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		int aliasNo = 0;
		if (property == null) {
			return;
		}
		// tabletmp is shared scratch space and is emptied so that appendTableNames receives only
		// this property's table name.
		tabletmp.delete(0, tabletmp.length());
		switch (property.getType()) {
		case PropertyType.STRING:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.STRING,
							property.getID())));
			// The same presence test appears again at the condition below. A value adds one bind
			// value here and a "= ?" there; no value adds no bind value and an IS NULL test, so
			// placeholders and parameters stay in step.
			if (value != null && !value.equals("")) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.LONG:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.LONG,
							property.getID())));
			if (value != null && !value.equals("")) {
				parameters
						.add(new SQLParameter(Types.NUMERIC, new Long(value.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.DOUBLE,
							property.getID())));
			if (value != null && !value.equals("")) {
				parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
						.getDouble())));
			}
			break;
		case PropertyType.DATE:
			// 日期为空时不附加日期表
			if (value != null && !value.equals("")) {
				aliasNo = appendTableNames(
						tabletmp.append(QName.encode(PropertyType.DATE,
								property.getID())));
				// Java's yyyy-MM-dd HH:mm:ss gives a 24-hour text that the to_date layout below
				// reads back, with HH24 for hours and mi for minutes.
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(value.getDate().getTime())));
			}
			break;
		case PropertyType.BOOLEAN:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.BOOLEAN,
							property.getID())));
			if (value != null && !value.equals("")) {
				parameters.add(new SQLParameter(Types.BOOLEAN, new Boolean(value
						.getBoolean())));
			}
			break;
		case PropertyType.PATH:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.PATH,
							property.getID())));
			if (value != null && !value.equals("")) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.TEXT:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.TEXT,
							property.getID())));
			if (value != null && !value.equals("")) {
				// TEXT values are bound as CLOB, while STRING, PATH and REFERENCE values are bound
				// as VARCHAR.
				parameters.add(new SQLParameter(Types.CLOB, value.getString()));
			}
			break;
		case PropertyType.REFERENCE:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.REFERENCE,
							property.getID())));
			if (value != null && !value.equals("")) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		// Other types throw before any table or parameter is added, so the query keeps its earlier
		// state.
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		//目前日期型的特殊处理
		if (property.getType() == PropertyType.DATE) {
			// A date filter with a value compares against to_date using the same layout the
			// parameter was formatted in. Without a value, no date table was joined and aliasNo is
			// still 0. In that case the condition uses subqueries instead and keeps nodes whose
			// row holds a null date or that have no row at all.
			if (value != null && !value.equals("")) {
				whereTmp.append(" and s" + aliasNo
						+ ".value = to_date( ? ,'yyyy-MM-dd HH24:mi:ss')");
			} else {
				whereTmp.append(" and " +
						"(c.PKID in (select node_id from "
						+ QName.encode(PropertyType.DATE,
								property.getID())
						+ " where value is null) "
						+ " or c.PKID not in (select node_id from "
						+ QName.encode(PropertyType.DATE,
								property.getID()) + "))");
			}
		} else {//其余类型需要处理空的情况
			if (value != null && !value.equals("")) {
				// An equality test on the joined row, whose bind value the switch above has just
				// added.
				whereTmp.append(" AND S" + aliasNo + ".VaLUE = ?");
			} else {
				// With no value this keeps nodes that have a row for the property holding null. A
				// node with no row at all is dropped by the join on node_id that follows.
				whereTmp.append(" AND S" + aliasNo + ".VaLUE IS NULL");
			}
		}
		// 没有附加表时不关联
		if (aliasNo != 0) {
			// aliasNo is 0 only for a date filter without a value, where there is no alias to join.
			whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
		}
 
	}

	/**
	 * @see
	 * com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * com.braravik.longcon.repository.Value, com.braravik.longcon.repository.Value)
	 */
	public void filterByProperty(String field, Value valueFrom, Value valueTo) { 
		// An undefined field makes the call do nothing.
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		if (property == null) {
			return;
		}

		// Both bounds are required; with either missing the query is left unchanged.
		if (valueFrom == null || valueTo == null) { 
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		// Only LONG, DOUBLE and DATE properties accept a range; other types throw before anything
		// is added.
		switch (property.getType()) {
		case PropertyType.LONG:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.LONG,
							property.getID())));
			// from is bound before to, matching the ">=" placeholder then the "<=" placeholder
			// written below.
			parameters
					.add(new SQLParameter(Types.NUMERIC, new Long(valueFrom.getLong())));
			parameters
					.add(new SQLParameter(Types.NUMERIC, new Long(valueTo.getLong())));
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.DOUBLE,
							property.getID())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(valueFrom
					.getDouble())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(valueTo.getDouble())));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.DATE,
							property.getID())));
				 parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(
						valueFrom.getDate().getTime())));
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(
								valueTo.getDate().getTime())));
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		//日期型特殊处理
		if (property.getType() == PropertyType.DATE) {
			whereTmp.append(" and s" + aliasNo
					+ ".value >= to_date( ? ,'yyyy-mm-dd hh24:mi:ss')" + " and s" + aliasNo
					+ ".value <= to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {//其余数值类型
			// Both ends are inclusive: from 10 to 20 keeps values 10, 15 and 20.
			whereTmp.append(" and s" + aliasNo + ".value >= ?" + " and s" + aliasNo
					+ ".value <= ?");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");

	}

	/**
	 * @see
	 * com.braravik.longcon.repository.Query#filterByPropertyNotExist(java.lang.String)
	 */
	public void filterByPropertyNotExist(String field) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		tabletmp.delete(0, tabletmp.length());
		String tableName;
		int aliasNo;
		// STRING, LONG, DOUBLE, DATE and REFERENCE tables are accepted; other types throw.
		switch (property.getType()) {
		case PropertyType.STRING:
			tableName = QName
					.encode(PropertyType.STRING, property.getID());
			aliasNo = appendTableNames(tabletmp.append(tableName));
			break;
		case PropertyType.LONG:
			tableName = QName.encode(PropertyType.LONG, property.getID());
			aliasNo = appendTableNames(tabletmp.append(tableName));
			break;
		case PropertyType.DOUBLE:
			tableName = QName.encode(PropertyType.DOUBLE, property
					.getID());
			aliasNo = appendTableNames(tabletmp.append(tableName));
			break;
		case PropertyType.DATE:
			tableName = QName.encode(PropertyType.DATE, property.getID());
			aliasNo = appendTableNames(tabletmp.append(tableName));
			break;
		case PropertyType.REFERENCE:
			tableName = QName.encode(PropertyType.REFERENCE, property
					.getID());
			aliasNo = appendTableNames(tabletmp.append(tableName));
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		// Keeps only nodes with no row in the property's table; a row holding a null value still
		// counts as existing. No bind value is added.
		whereTmp.append(" AND c.PKID not in (select node_id from " + tableName
				+ ")");
		// The joined table is outer-joined, as the nodes kept have no row in it.
		whereTmp.append(" and s" + aliasNo + ".node_id(+) = c.pkid");

	}

	// 按照string类型的属性进行查询
	/**
	 * @see
	 * com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * java.lang.String)
	 */
	public void filterByProperty(String property, String value) {
		// The String, boolean, long and Node overloads wrap the argument with valueFactory and
		// take the single-value path, so they share its null and type handling.
		this.filterByProperty(property, this.valueFactory.createValue(value));

	}

	/**
	 * @see
	 * com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * boolean)
	 */
	public void filterByProperty(String property, boolean value) {
		this.filterByProperty(property, this.valueFactory.createValue(value));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * long)
	 */
	public void filterByProperty(String property, long value) {
		this.filterByProperty(property, this.valueFactory.createValue(value));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * com.braravik.longcon.repository.Node)
	 */
	public void filterByProperty(String property, Node value) {
		this.filterByProperty(property, this.valueFactory.createValue(value));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * long, long)
	 */
	public void filterByProperty(String property, long from, long to) {
		// The range overloads wrap both bounds and go through the two-value filterByProperty,
		// including its null and type checks.
		this.filterByProperty(property, this.valueFactory.createValue(from),
				this.valueFactory.createValue(to));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * double, double)
	 */
	public void filterByProperty(String property, double from, double to) {
		this.filterByProperty(property, this.valueFactory.createValue(from),
				this.valueFactory.createValue(to));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByProperty(java.lang.String,
	 * java.util.Calendar, java.util.Calendar)
	 */
	public void filterByProperty(String property, Calendar from, Calendar to) {
		this.filterByProperty(property, this.valueFactory.createValue(from),
				this.valueFactory.createValue(to));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByNotEqualProperty(java.lang.String,
	 * java.util.Calendar, java.util.Calendar)
	 */
	public void filterByNotEqualProperty(String property, Calendar from,
			Calendar to) { 
		// An undefined property or a missing bound makes the call do nothing.
		PropertyDefinition p = nodeDefinition.getPropertyDefinition(property);
		if (p == null) {
			return;
		}

		if (from == null || to == null) { 
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		// Only DATE properties are accepted; other types throw before a table is joined.
		switch (p.getType()) {
		case PropertyType.DATE:
			aliasNo = appendTableNames(
					tabletmp.append(QName.encode(PropertyType.DATE, p
							.getID())));
			parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(from.getTime())));
			parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(to.getTime())));
			break;
		default:
			throw new IllegalArgumentException("unknown type: " + p.getType());
		}
		// A null stored value satisfies neither < nor >, so nodes whose row holds null are not
		// kept.
		if (p.getType() == PropertyType.DATE) {
			// The first placeholder takes from and the second takes to, in the order the two
			// parameters were added. A value is outside the range when it is before from or
			// after to.
			whereTmp.append(" and (s" + aliasNo 
							+ ".value < to_date( ? ,'yyyy-mm-dd hh24:mi:ss')"
							+ " or s" + aliasNo
							+ ".value > to_date( ? ,'yyyy-mm-dd hh24:mi:ss'))");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");

	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByFromValue(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterByFromValue(String field, Value min) {
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// A missing field or missing lower bound leaves the query unchanged.
		if (property == null || min == null) {

			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		// LONG, DOUBLE and DATE only; other types throw.
		switch (property.getType()) {
		case PropertyType.LONG:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.LONG, property.getID())));
			parameters
					.add(new SQLParameter(Types.NUMERIC, new Long(min.getLong())));
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DOUBLE, property.getID())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(min.getDouble())));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			if (min.getDate() != null) { 
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						 "yyyy-MM-dd HH:mm:ss").format(min.getDate().getTime())));
			} else {
				// The placeholder below is written either way; an empty date matches nothing.
				parameters.add(new SQLParameter(Types.VARCHAR, ""));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}

		// Inclusive lower bound: a minimum of 5 keeps 5 and everything above it.
		if (property.getType() == PropertyType.DATE) {
			whereTmp.append(" and s" + aliasNo
					+ ".value >= to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {
			whereTmp.append(" and s" + aliasNo + ".value >= ?");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByToValue(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterByToValue(String field, Value max) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// A missing field or missing upper bound leaves the query unchanged.
		if (property == null || max == null) {
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		switch (property.getType()) {
		case PropertyType.LONG:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.LONG, property.getID())));
			parameters
					.add(new SQLParameter(Types.NUMERIC, new Long(max.getLong())));
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DOUBLE, property.getID())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(max.getDouble())));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			if (max.getDate() != null) { 
					parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(max.getDate().getTime())));
			} else {
				// As in filterByFromValue, the placeholder is written even for a null date, so an
				// empty string is bound to fill it.
				parameters.add(new SQLParameter(Types.VARCHAR, ""));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		// Inclusive upper bound: a maximum of 5 keeps 5 and everything below it.
		if (property.getType() == PropertyType.DATE) {
			whereTmp.append(" and s" + aliasNo
					+ ".value <= to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {
			whereTmp.append(" and s" + aliasNo + ".value <= ?");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");

	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterGreaterThan(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterGreaterThan(String field, Value value) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// A missing field or value leaves the query unchanged.
		if (property == null || value == null) {
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		switch (property.getType()) {
		case PropertyType.LONG:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.LONG, property.getID())));
			parameters.add(new SQLParameter(Types.NUMERIC, new Long(value
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DOUBLE, property.getID())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
					.getDouble())));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			if (value.getDate() != null) { 
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss")
						.format(value.getDate().getTime())));
			} else {
				parameters.add(new SQLParameter(Types.VARCHAR, ""));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		// Strict comparison: a value of 5 keeps 6 but not 5.
		if (property.getType() == PropertyType.DATE) {
			whereTmp.append(" and s" + aliasNo
					+ ".value > to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {
			whereTmp.append(" and s" + aliasNo + ".value > ?");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");

	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterLessThan(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterLessThan(String field, Value value) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// A missing field or value leaves the query unchanged.
		if (property == null || value == null) {
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		switch (property.getType()) {
		case PropertyType.LONG:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.LONG, property.getID())));
			parameters.add(new SQLParameter(Types.NUMERIC, new Long(value
					.getLong())));
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DOUBLE, property.getID())));
			parameters.add(new SQLParameter(Types.DOUBLE, new Double(value
					.getDouble())));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			if (value.getDate() != null) { 
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss")
						.format(value.getDate().getTime())));
			} else {
				parameters.add(new SQLParameter(Types.VARCHAR, ""));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		// Strict comparison: a value of 5 keeps 4 but not 5.
		if (property.getType() == PropertyType.DATE) {
			whereTmp.append(" and s" + aliasNo
					+ ".value < to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {
			whereTmp.append(" and s" + aliasNo + ".value < ?");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByNotEqualValue(java.lang.String,
	 * com.braravik.longcon.repository.Value)
	 */
	public void filterByNotEqualValue(String field, Value value) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// Only an undefined field stops the call; a null value is allowed and means "has some
		// value".
		if (property == null) {
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		int aliasNo;
		// TEXT is not among the accepted types here and throws like any other unlisted type.
		switch (property.getType()) {
		case PropertyType.STRING:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.STRING, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.LONG:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.LONG, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.NUMERIC, new Long(value.getLong())));
			}
			break;
		case PropertyType.DOUBLE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DOUBLE, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.DOUBLE, new Double(value.getDouble())));
			}
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.DATE, new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss")
						.format(value.getDate().getTime())));
			}
			break;
		case PropertyType.BOOLEAN:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.BOOLEAN, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.BOOLEAN, new Boolean(value
						.getBoolean())));
			}
			break;
		case PropertyType.PATH:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.PATH, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		case PropertyType.REFERENCE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.REFERENCE, property.getID())));
			if (value != null) {
				parameters.add(new SQLParameter(Types.VARCHAR, value
						.getString()));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		// A null value becomes IS NOT NULL with no bind value, matching the switch, which added
		// none in that case.
		if (value == null) {
			whereTmp.append(" and s" + aliasNo + ".value IS not NULL");
		} else {
			// SQL <> is never true against a null stored value, so nodes whose row holds null are
			// dropped as well.
			if (property.getType() != PropertyType.DATE) {
				whereTmp.append(" and s" + aliasNo + ".value <> ?");
			} else {
				whereTmp.append(" and s" + aliasNo
						+ ".value <> to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
			}
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	}

	/**
	 * 设置检索条件以满足全文检索.
	 */
	public void filterByKeywords(String keywords) {
		if (keywords == null || keywords.length() == 0) {
			return;
		}
		// score(1) in the select list and in the order refers to the label 1 given to this
		// contains call, so both must use the same label. The condition names the alias the
		// search table was given, tied to the node as every value table is.
		tabletmp.delete(0, tabletmp.length());
		// The table named "search" takes an alias like any value table, so it also joins the s1
		// links built by mountTablesToWhere.
		int aliasNo = appendTableNames(tabletmp.append("search"));
		whereTmp.append(" and contains(s" + aliasNo + ".text,?,1)>0 and s" + aliasNo + ".node_id = c.pkid ");
		// Replacing orderBy here discards any earlier sort, and a sort call made after this one
		// replaces the score order in turn.
		selections.append(", score(1)");
		//需要参数,构造进参数中
		parameters.add(new SQLParameter(Types.VARCHAR,keywords));
		//变更全文检索的排序
		orderBy=" ORDER BY score(1) desc"; 
	}

	/**
	 * @parameter String[] keywords
	 * @description 把多个关键字用and连接后进行全文检索
	 */
	public void filterByKeywords(String[] keywords) {
		// Joins the words with " and " into one contains search: {"a","b","c"} becomes "a and b
		// and c". String.valueOf turns a null element into the text "null".
		StringBuilder keywordsBuilder = new StringBuilder();
		for (int i = 0; i < keywords.length - 1; i++) {
			keywordsBuilder.append(new StringBuilder(String.valueOf(keywords[i])).append(" and ").toString());
		}
		// The last element is read at index length - 1, so the array must hold at least one
		// element.
		keywordsBuilder.append(keywords[keywords.length - 1]);
		filterByKeywords(keywordsBuilder.toString());
	}
	
	/**
	 * @parameter String field String value
	 * @description 按照属性名进行大模糊查询
	 */
	public void filterByKeywords(String field, String value) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		int aliasNo;
		// A missing field or value leaves the query unchanged.
		if (property == null || value == null) {
			return;
		}
		tabletmp.delete(0, tabletmp.length());
		switch (property.getType()) {
		case PropertyType.STRING:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.STRING, property.getID())));
			// Wrapping the value in % matches it anywhere in the stored text: "abc" binds "%abc%".
			// Any % or _ inside the value also acts as a LIKE wildcard.
			parameters.add(new SQLParameter(Types.VARCHAR,new StringBuilder("%").append(value).append("%").toString()));
			break;
		case PropertyType.PATH:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.PATH, property.getID())));
			parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(value).append("%").toString()));
			break;
		case PropertyType.TEXT:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.TEXT, property.getID())));
			parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(value).append("%").toString()));
			break;
		case PropertyType.DATE:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.DATE, property.getID())));
			// A DATE value is bound as given, so it must be text that to_date can read with the
			// yyyy-mm-dd hh24:mi:ss layout.
			parameters.add(new SQLParameter(Types.DATE, value));
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		}
		if (property.getType() == PropertyType.DATE) {
			//日期型特殊处理
			whereTmp.append(" and s" + aliasNo
					+ ".value like to_date( ? ,'yyyy-mm-dd hh24:mi:ss')");
		} else {
			whereTmp.append(" AND S" + aliasNo + ".VALUE LIKE ? ");
		}
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");

	}
	
	//按照属性名查询多个值
	/**
	 * @see com.braravik.longcon.repository.Query#filterByKeywords(java.lang.String,
	 * java.String[] value)
	 */
	public void filterByKeywords(String field, String[] value) { 
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		int aliasNo;
		tabletmp.delete(0, tabletmp.length());
		// Only STRING and TEXT properties are accepted; other types throw before anything is
		// added.
		switch (property.getType()) {
		case PropertyType.STRING:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.STRING, property.getID())));
			break;
		case PropertyType.TEXT:
			aliasNo = appendTableNames(tabletmp.append(QName.encode(
					PropertyType.TEXT, property.getID())));
			break;
		default:
			throw new IllegalArgumentException("unknown type: "
					+ property.getType());
		} 
		// One LIKE per word, joined by OR: {"a","b"} gives "( sN.VALUE LIKE ? OR sN.VALUE LIKE ?
		// )" bound to "%a%" and "%b%", so a node matches when any word appears.
		if (value != null && value.length > 0) {
			StringBuffer sb = new StringBuffer(" AND ( s" + aliasNo + ".VALUE LIKE ? ");
			for (int i = 1; i < value.length; i++) {
				sb.append(" OR s" + aliasNo + ".VALUE LIKE ? ");
			}
			sb.append(")");
			whereTmp.append(sb.toString());
			for (int i = 0; i < value.length; i++) {
				parameters.add(new SQLParameter(Types.VARCHAR, new StringBuilder("%").append(value[i]).append("%").toString()));
			}
		}
		 
		// With a null or empty array no LIKE test is added, but this join still keeps only nodes
		// that have a row in the table.
		whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	}

	/**
	 * 检索指定时间的数据(精确到秒)
	 */
	public void filterBySpecifiedDate(String property, Date date) { 
		// The property string goes to QName.encode as it stands, with no lookup in the node
		// definition.
		tabletmp.delete(0, tabletmp.length());
		int aliasNo = 0;
		aliasNo = appendTableNames(tabletmp.append(QName.encode(
				PropertyType.DATE, property)));
		// 因为下面需要对表中的日期类型数据强制转换为字符串,进行比较,所以
        //在这里把它统一转换为相同的字符串格式.
		if (date != null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			parameters.add(new SQLParameter(Types.VARCHAR, dateFormat.format(date)));
		} else {
			// Oracle treats an empty string as NULL, so the comparison below is never true and no
			// node matches a null date.
			parameters.add(new SQLParameter(Types.VARCHAR, ""));
		}
		// Both sides are compared as text in one layout, so the match is exact to the second and
		// ignores any fraction.
		whereTmp.append(" AND to_char(S" + aliasNo + ".value,'yyyy-mm-dd hh24:mi:ss')= ?");

	   whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByRefed(java.lang.String,
	 * java.lang.String)
	 */
	public void filterByRefed(String refPro, String nodeID) {
		// 首先清空附加表名
				tabletmp.delete(0, tabletmp.length());
				// refPro is encoded as given, with no lookup in the node definition. The subquery
				// keeps nodes whose ID is stored as a value on rows that nodeID owns, that is, the
				// nodes nodeID refers to through that property.
				int aliasNo = appendTableNames(tabletmp.append(QName.encode(
						PropertyType.REFERENCE, refPro)));
				whereTmp.append(" and c.pkid in (select t.value from "
						+ QName.encode(PropertyType.REFERENCE, refPro)
						+ " t" + " where t.node_id  =?)"); 
				// The joined table is outer-joined, as the nodes kept need no row in it.
				whereTmp.append(" and s" + aliasNo + ".node_id(+) = c.pkid");

		// The bind value follows its single placeholder in this method, so parameter order is
		// kept.
		parameters.add(new SQLParameter(Types.VARCHAR, nodeID));
	}

	/**
	 * @see com.braravik.longcon.repository.Query#filterByParent(com.braravik.longcon.repository.Node,
	 * boolean)
	 */
	public void filterByParent(Node parent, boolean recursive) {

		// Non-recursive keeps direct children of parent only. Both branches read parent's ID, so
		// parent must not be null.
		if (!recursive) {
			whereTmp.append(" AND c.PARENT_ID =? ");
			parameters.add(new SQLParameter(Types.VARCHAR, parent.getID()));
		} else {            
			// CONNECT BY walks from the parent down through PARENT_ID links. A node is kept when
			// its own parent lies in that walk, so children, grandchildren and deeper descendants
			// all match.
			whereTmp.append(" and exists (select * from NODE t where t.pkid=c.parent_id" +
					" start with t.pkid = ? connect by prior PKID = PARENT_ID) "); 
			parameters.add(new SQLParameter(Types.VARCHAR, parent.getID()));
		}
	}

	/**
	 * @see com.braravik.longcon.repository.Query#sortByOrdinal(boolean)
	 */
	public void sortByOrdinal(boolean asc) {
		// Replaces orderBy, including a score order set earlier by filterByKeywords.
		if (asc) {
			orderBy = " order by ORDERNO asc ";
		} else { // 降序
			orderBy = " order by ORDERNO desc ";
		}
	}

	/**
	 * @see com.braravik.longcon.repository.Query#sortByProperty(java.lang.String,
	 * boolean)
	 */
	public void sortByProperty(String property, boolean asc) {
		// An undefined property skips all joins and falls back to ORDERNO at the end.
		PropertyDefinition prop = nodeDefinition.getPropertyDefinition(property);
		tabletmp.delete(0, tabletmp.length());
		boolean sortByOrd=false;
		boolean sortByNumber=false; 
		boolean sortByString=false; 
		int aliasNo=0;
		if(prop!=null){ 
		    switch (prop.getType()) {
	        case PropertyType.STRING:
	            // The outer join keeps nodes with no string row; those sort as nulls.
	            aliasNo = appendTableNames(tabletmp.append(QName.encode(
	                    PropertyType.STRING, prop.getID())));
	            sortByString=true;
	            whereTmp.append(" and s" + aliasNo + ".node_id(+) = c.pkid");
	            break;
	        case PropertyType.LONG:
	            aliasNo = appendTableNames(tabletmp.append(QName.encode(
	                    PropertyType.LONG, prop.getID())));
	            sortByNumber=true;
	            // LONG and DOUBLE use an inner join, so nodes with no row for the number are left
	            // out of the results rather than sorted last.
	            whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid");
	            break;
	        case PropertyType.DOUBLE:
	            aliasNo = appendTableNames(tabletmp.append(QName.encode(
	                    PropertyType.DOUBLE, prop.getID())));
	            sortByNumber=true;
	            whereTmp.append(" and s" + aliasNo + ".node_id = c.pkid"); 
	            break;
	        case PropertyType.DATE: 
	            aliasNo = appendTableNames(tabletmp.append(QName.encode(
	                    PropertyType.DATE, prop.getID())));
	            // An outer join, as for strings, so nodes without a date still appear. Dates take the
	            // string branch below but sort by their own value.
	            whereTmp.append(" and s" + aliasNo + ".node_id(+) = c.pkid");
	            sortByString=true; 
	            break;
	        default:
	            // BOOLEAN, PATH, TEXT, REFERENCE and any other type join no table and sort by
	            // ORDERNO.
	            sortByOrd=true;
	            break;
	        }
	        if(sortByOrd){//不支持的属性类型,按照node的order排序
	            if (asc) {
	                orderBy = " ORDER BY ORDERNO asc ";
	            } else {
	                orderBy = " ORDER BY ORDERNO desc ";
	            }
	            //没有附加表时按照ORDERNO排序
	        } else if (countValueTables == 0) { 
	            if (asc) {
	                orderBy = " ORDER BY ORDERNO asc ";
	            } else {
	                orderBy = " ORDER BY ORDERNO desc ";
	            }
            	//按数值型排序.
	        }  else if(sortByNumber){ 
                if (asc) {
                    // nvl turns a missing number into 0, so ascending values 5, missing and -2
                    // come out as -2, missing, 5. Ties, including every missing value, go by
                    // ORDERNO descending in both directions.
                    orderBy = " order by nvl(s"+aliasNo+".value,0) asc nulls first,ORDERNO desc";
                } else {
                    orderBy = " order by nvl(s"+aliasNo+".value,0) desc nulls last,ORDERNO desc";
                } 
            //按字符串字段排序.
            }else if(sortByString){
                // NLSSORT with SCHINESE_PINYIN_M orders Chinese text by pinyin. Dates sort by
                // value, as NLSSORT would compare them as text in the session's date format.
                String key = prop.getType() == PropertyType.DATE ? "s"+aliasNo+".value"
                        : "nlssort(nvl(s"+aliasNo+".value,null),'NLS_SORT=SCHINESE_PINYIN_M')";
                // Ascending puts nodes without a value first and descending puts them last; equal
                // keys go by ORDERNO descending.
                if (asc) {
                    orderBy = " order by "+key+" asc nulls first,ORDERNO desc";
                } else {
                    orderBy = " order by "+key+" desc nulls last,ORDERNO desc";
                }
            }
		}else{
			// An undefined property sorts by ORDERNO alone, with no join.
			if (asc) {
				orderBy = " order by ORDERNO asc ";
			} else {
				orderBy = " order by ORDERNO desc ";
			}
		} 
	}

	public RowIterator execute() {
		// This class produces node results only through nodes(); row results are not supported.
		throw new UnsupportedOperationException();
	}

}
