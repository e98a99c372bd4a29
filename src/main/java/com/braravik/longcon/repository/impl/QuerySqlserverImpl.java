/*
 * Builds SQL Server SELECT and COUNT statements that find repository nodes of one definition by
 * property values, parent and sort order. Each filter resolves a property definition and adds its
 * value table, named by QName.encode of type and ID, to the FROM list. It also appends an " AND
 * ..." condition to the shared where buffer and adds the JDBC parameters in the same order as its
 * placeholders. Sort methods add to selections, sortTables and orderBy. nodes() puts the
 * definition condition in front, renders both statements, takes the prefix out again and passes
 * the statements to a NodeIteratorImpl.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.JdbcDaoFactory;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.ChildNodeDefinition;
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
import com.braravik.longcon.repository.dao.NodeDao;
import com.braravik.longcon.repository.dao.oracle2.QName;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuerySqlserverImpl implements InternalQuery {
	private InternalRepository repository;

	private ValueFactory valueFactory;
	
	// query values
	private Set<String> tables;	// 查询中使用到的表名
	private Set<String> sortTables;	// 排序用到的表名, tables() left-joins them to node n
	/**
	 * Select list, starting with all node columns; each property sort appends one aliased value
	 * column.
	 */
	private StringBuffer selections;
	/**
	 * Each condition here begins with " AND ", which chains onto the definition condition that
	 * nodes() inserts at the front.
	 */
	private StringBuffer where;
	private StringBuffer orderBy;
	private NodeDefinition nodeDefinition;
	/**
	 * Bound by position, so every filter adds its parameters in the same order as it appends its
	 * placeholders.
	 */
	private List<SQLParameter> parameters;
	/**
	 * Turns both the select and the count into DISTINCT; only sub-property filters set it.
	 */
	private boolean ifDistinct=false;
	/**
	 * Set by sortByProperty only; sortByOrdinal leaves it false.
	 */
	private boolean ifSort=false;

	private static final Log log = LogFactory.getLog(QuerySqlserverImpl.class);

	public QuerySqlserverImpl(InternalRepository repository,
			NodeDefinition definition) {
		this.nodeDefinition = definition;
		this.repository = repository;
		// The factory is fetched once and used by every overload that wraps raw Java values.
		this.valueFactory = this.repository.getValueFactory();
		

		selections = new StringBuffer(" n.* ");
		tables = new HashSet<String>();
		sortTables = new HashSet<String>();
		parameters = new Vector<SQLParameter>();
		orderBy = new StringBuffer("");
		where = new StringBuffer("");
	}

	/**
	 * 根据结点属性值进行过滤，值为空时过滤属性不存在的结点
	 */
	@Override
	public void filterByProperty(String field, Value value) {
		// A null value, a null string or "" becomes a not-exists filter; for example value ""
		// gives "n.PKID not in (select node_id from T)" with no parameter.
		if (value == null || value.getString() == null
				|| value.getString().equals("")) {
			filterByPropertyNotExist(field);
		} else {
			filterByCompareValue(field, value,"=");
		}
	}

	/**
	 * 根据结点属性范围进行过滤，条件之间为and
	 */
	@Override
	public void filterByProperty(String field, Value valueFrom, Value valueTo) {
		// Either bound may be null, which leaves that side open; when both are null no condition
		// is added.
		if (valueFrom != null) {
			filterByFromValue(field, valueFrom);
		}

		if (valueTo != null) {
			filterByToValue(field, valueTo);
		}

	}

	/**
	 * 属性值不在某范围之内,属性必须是DATE类型
	 * @param field
	 * @param from
	 * @param to
	 */
	@Override
	public void filterByNotEqualProperty(String field, Calendar from,
			Calendar to) {
		// Matches values strictly outside the range, so a value equal to from or to is excluded;
		// both Calendars must be non-null.
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);

		if (property == null) {
			throw new IllegalArgumentException("No property with name "
					+ field + " in definition " + nodeDefinition.getID()
					+ ".");
		}

		String table = QName.encode(property.getType(), property.getID());
		tables.add(table);
		where.append(" AND "+table + ".node_id=n.pkid AND (" + table + ".value<?"+" OR "+table + ".value>?"+" )");
		parameters.add(new SQLParameter(Types.TIMESTAMP,new java.sql.Timestamp(from.getTimeInMillis())));
		parameters.add(new SQLParameter(Types.TIMESTAMP,new java.sql.Timestamp(to.getTimeInMillis())));

	}

	/**
	 * 结点属性值大于或等于指定值
	 * 
	 */
	@Override
	public void filterByFromValue(String field, Value value) {
		filterByCompareValue(field,value,">=");
	}

	/**
	 * 结点属性值大于指定值
	 */
	@Override
	public void filterGreaterThan(String field, Value value) {
		filterByCompareValue(field,value,">");
	}

	/**
	 * 结点属性值小于指定值
	 */
	@Override
	public void filterLessThan(String field, Value value) {
		filterByCompareValue(field,value,"<");
	}
	/**
	 * 条件:＜＝
	 */
	@Override
	public void filterByToValue(String field, Value max) {
		filterByCompareValue(field,max,"<=");
	}
	
	/**
	 * 某属性值不等于指定值
	 */
	@Override
	public void filterByNotEqualValue(String field, Value value) {
		filterByCompareValue(field,value,"<>");
		
	}
	
	/**
	 * 根据节点属性，依据指定条件查询
	 * @param field 属性名，可为"属性.子属性"或"属性/子属性"
	 * @param value
	 * @param op
	 */
	private void filterByCompareValue(String field,Value value,String op){
		// A field without a dot is resolved as a direct property of this definition.
		if(field.indexOf(".")==-1){
			PropertyDefinition property = nodeDefinition
			.getPropertyDefinition(field);

			if (property == null) {
				throw new IllegalArgumentException("No property with name "
						+ field + " in definition " + nodeDefinition.getID()
						+ ".");
			}
			filterByCompareValue(property,value,op);
		}else{
			// ids[0] names the parent property and subID is everything after the first separator;
			// for example "author.name" gives prop1 "author" and subID "name".
			String[] ids=field.split("[\\.\\/]");
			PropertyDefinition prop1=nodeDefinition.getPropertyDefinition(ids[0]);
			PropertyDefinition prop2=null;
			int start=field.indexOf('.');
			if(start<0){
				start=field.indexOf('/');
			}
			String subID=field.substring(start+1);
			// A sub-property is found only through a FIX child node definition or a REFERENCE
			// target definition; any other type leaves prop2 null and raises the exception.
			switch (prop1.getType()) {
			case PropertyType.FIX:
				prop2=((ChildNodeDefinition)prop1).getNodeDefinition().getPropertyDefinition(subID);
				break;
			case PropertyType.REFERENCE:
				prop2 = repository.getDefinitionManager()
					.getDefinition(prop1.getReferenceType())
					.getPropertyDefinition(subID);
				break;
			}
			if (prop2 == null) {
				throw new IllegalArgumentException("No property with name "
						+ field + " in definition " + nodeDefinition.getID()
						+ ".");
			}
			filterByCompareValueForReOrFix(prop1,prop2,value,op);
		}
	}
	private void filterByCompareValue(PropertyDefinition property,Value value,String op){
		// The value table is joined by comma in tables(), and its rows are tied to the node
		// through node_id.
		String table = QName.encode(property.getType(), property.getID());
		tables.add(table);
		// "<>" with an empty value becomes "value is not null" and returns before binding, so no
		// parameter is added; for example filterByNotEqualValue("x", "") gives "T.value is not
		// null".
		if(op.equals("<>")){
			if (value == null || value.getString() == null
					|| value.getString().equals("")) {
				where.append(" AND "+table + ".node_id=n.pkid AND "+table + ".value is not null");
				return;
			}else{
				where.append(" AND "+table + ".node_id=n.pkid AND "+table + ".value"+op+"?");
  	
			}
		}else{
			where.append(" AND "+table + ".node_id=n.pkid AND "+table + ".value"+op+"?");
		}
		if (value != null) {
			// The JDBC type follows the property's declared type, not the value's; for example a
			// LONG property binds value.getLong() as NUMERIC, and a REFERENCE binds the referenced
			// ID string as VARCHAR.
			switch(property.getType()){
			case PropertyType.STRING:
			case PropertyType.PATH:
			case PropertyType.REFERENCE:
				parameters.add(new SQLParameter(Types.VARCHAR,value.getString()));
				break;
			case PropertyType.BOOLEAN:
				parameters.add(new SQLParameter(Types.BOOLEAN,new Boolean(value.getBoolean())));
				break;
			case PropertyType.DATE:
				parameters.add(new SQLParameter(Types.TIMESTAMP,new java.sql.Timestamp(value.getDate().getTimeInMillis())));
				break;
			case PropertyType.LONG:
				parameters.add(new SQLParameter(Types.NUMERIC,new Long(value.getLong())));
				break;
			case PropertyType.DOUBLE:
				parameters.add(new SQLParameter(Types.NUMERIC,new Double(value.getDouble())));
				break;
			default:
					throw new IllegalArgumentException("Unable to use type: "+property.getType()+" for compare condition.");			
			}
		}
	}
	/**
	 * A REFERENCE matches nodes whose reference value is the ID of a node whose sub-property
	 * satisfies op. A FIX matches nodes that are the parent of a child node named after prop1's ID
	 * whose sub-property satisfies op; in that case no table is joined.
	 */
	private void filterByCompareValueForReOrFix(PropertyDefinition prop1,PropertyDefinition prop2,Value value,String op){
		// A node with several rows in a joined table would otherwise come back, and be counted,
		// once per row.
		ifDistinct=true;
		if (prop1.getType() == PropertyType.REFERENCE) {
			String table1 = QName.encode(prop1.getType(), prop1.getID());
			String table2= QName.encode(prop2.getType(), prop2.getID());
			where.append(" AND "+table1 + ".node_id=n.pkid AND "+table1+".value in (select node_id from "+table2+" where value "+op+"?)");
			tables.add(table1);
		}else{
			String table=QName.encode(prop2.getType(), prop2.getID());
			where.append(" AND n.pkid in (select node.parent_id from "+table+" s,node where s.value "+op+"? AND s.node_id=node.pkid AND node.name='"+prop1.getID()+"')");
		}
		if (value != null) {
			switch(prop2.getType()){
			case PropertyType.STRING:
			case PropertyType.PATH:
			case PropertyType.REFERENCE:
				parameters.add(new SQLParameter(Types.VARCHAR,value.getString()));
				break;
			case PropertyType.BOOLEAN:
				parameters.add(new SQLParameter(Types.BOOLEAN,new Boolean(value.getBoolean())));
				break;
			case PropertyType.DATE:
				parameters.add(new SQLParameter(Types.TIMESTAMP,new java.sql.Timestamp(value.getDate().getTimeInMillis())));
				break;
			case PropertyType.LONG:
				parameters.add(new SQLParameter(Types.NUMERIC,new Long(value.getLong())));
				break;
			case PropertyType.DOUBLE:
				parameters.add(new SQLParameter(Types.NUMERIC,new Double(value.getDouble())));
				break;
			default:
					throw new IllegalArgumentException("Unable to use type: "+prop2.getType()+" for compare condition.");			
			}
		}
	}
	/**
	 * No table or parameter is added: the subquery matches nodes that have no row at all in the
	 * property's value table.
	 */
	@Override
	public void filterByPropertyNotExist(String field) {
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);

		if (property == null) {
			throw new IllegalArgumentException("No property with name " + field
					+ " in definition " + nodeDefinition.getID() + ".");
		}

		String table = QName.encode(property.getType(), property.getID());

		where
				.append(" AND n.PKID not in (select node_id from " + table + ")");

	}

	@Override
	public void filterBySpecifiedDate(String property, Date date) {
		// from is midnight of the given day and to is the next midnight. Calendar rolls day+1
		// over, for example Jan 31 to Feb 1. from is inclusive (>=) and to is not (<), so a value
		// at the next midnight belongs to the next day only.
		Calendar current = Calendar.getInstance();
		current.setTime(date);
		Calendar from = Calendar.getInstance();
		from.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current
				.get(Calendar.DATE), 0, 0, 0);
		Calendar to = Calendar.getInstance();
		to
				.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current
						.get(Calendar.DATE) + 1, 0, 0, 0);
		from.set(Calendar.MILLISECOND, 0);
		to.set(Calendar.MILLISECOND, 0);
		// Both conditions land on the same table entry, because the set holds it once, giving from
		// <= value < to on a single join.
		filterByFromValue(property, valueFactory.createValue(from));
		filterLessThan(property, valueFactory.createValue(to));
	}

	@Override
	public void filterByKeywords(String keywords) {
		
	}

	@Override
	public void filterByKeywords(String[] keywords) {
		
	}

	@Override
	public void filterByKeywords(String field, String value) {
		PropertyDefinition property = nodeDefinition
		.getPropertyDefinition(field);
		
		if (property == null) {
			throw new IllegalArgumentException("No property with name "
					+ field + " in definition " + nodeDefinition.getID()
					+ ".");
		}

		// The value is wrapped in % on both sides, so "abc" matches any value containing abc; % or
		// _ inside the value still act as LIKE wildcards.
		String table = QName.encode(property.getType(), property.getID());
		tables.add(table);
		where.append(" AND "+table + ".node_id=n.pkid AND "+table + ".value like ? ");
		parameters.add(new SQLParameter(Types.VARCHAR,"%"+value+"%"));
	}

	@Override
	public void filterByKeywords(String field, String[] values) {
		PropertyDefinition property = nodeDefinition
			.getPropertyDefinition(field);
		
		if (property == null) {
			throw new IllegalArgumentException("No property with name "
					+ field + " in definition " + nodeDefinition.getID()
					+ ".");
		}
		// The property must still exist even when there are no values; an empty array then adds
		// nothing.
		if(values==null||values.length==0){
			return;
		}
		String table = QName.encode(property.getType(), property.getID());
		tables.add(table);
		where.append(" AND "+table + ".node_id=n.pkid AND ("+table + ".value like ? ");
		parameters.add(new SQLParameter(Types.VARCHAR,"%"+values[0]+"%"));
		for(int i=1;i<values.length;i++){
			where.append(" OR "+table + ".value like ? ");
			parameters.add(new SQLParameter(Types.VARCHAR,"%"+values[i]+"%"));
		}
		where.append(")");
	}

	@Override
	public void filterByRefed(String refPro, String nodeID) {

		// refPro may be a plain property or "prop.sub"; the node ID is compared with "=" as a
		// string value.
		filterByCompareValue(refPro,valueFactory.createValue(nodeID),"=");

	}

	@Override
	public void filterByParent(Node parent, boolean recursive) {
		// A non-recursive filter matches only the direct children of parent.
		if (!recursive) {
			where.append(" AND n.PARENT_ID =? ");
			parameters.add(new SQLParameter(Types.VARCHAR,parent.getID()));
		}else{
			// SQL Server has no CONNECT BY: the node DAO lists the parent and its descendants as
			// quoted IDs (its MySQL form, which differs only for backslashes, and node IDs are
			// numbers), and a node matches when its parent is among them.
			JdbcDaoFactory factory = repository.newJdbcDaoFactory();
			// The factory lives only for this call: it is closed in finally even when the clause
			// lookup fails, and any SQLException is wrapped in DatabaseException.
			factory.open();
			try {
				where.append(" AND n.PARENT_ID in (" + ((NodeDao) factory.getDao(NodeDao.class))
						.getClauseForRecursive("node", "pkid", "parent_id", parent.getID(), null, "pkid") + ") ");
			} catch (SQLException e) {
				throw new DatabaseException(e);
			} finally {
				factory.close();
			}
		}
	    
	}

	@Override
	public void filterByProperty(String property, String value) {
		// The string goes through filterByProperty(String, Value), so "" filters for nodes that
		// lack the property rather than for an empty value.
		filterByProperty(property,valueFactory.createValue(value));
		
	}
	
	@Override
	public void filterByProperty(String property, boolean value) {
		filterByProperty(property,valueFactory.createValue(value));
		
	}

	@Override
	public void filterByProperty(String property, long value) {
		filterByProperty(property,valueFactory.createValue(value));
		
	}

	@Override
	public void filterByProperty(String property, Node value) {
		filterByProperty(property,valueFactory.createValue(value));
	}

	@Override
	public void filterByProperty(String property, long from, long to) {
		filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}

	@Override
	public void filterByProperty(String property, double from, double to) {
		filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}

	@Override
	public void filterByProperty(String property, Calendar from, Calendar to) {
		filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}

	@Override
	public NodeIterator<Node> nodes() {
		// By default, nodes of every inheriting definition are included.
		return nodes(true);
	}

	public RowIterator execute() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sortByProperty(String field, boolean asc) {
		PropertyDefinition property = nodeDefinition
				.getPropertyDefinition(field);
		// Unlike the filters, an unknown sort property is logged and ignored instead of throwing.
		if (property == null) {
			log.warn("No property with name " + field + " in definition "
					+ nodeDefinition.getID() + ".");
			return;
		}

		// The table is kept apart from the filter tables, which list plain names: tables() joins it
		// to node n, once, unless a filter lists it already.
		String table = QName.encode(property.getType(), property.getID());
		// 排序时用left join保留没有该属性值的结点
		sortTables.add(table);
		// Sort keys keep call order, so the first call is the primary key.
		if (orderBy.length() > 0) {
			orderBy.append(",");
		}
		// The sort value is selected under the name ORDER BY uses. SQL Server requires ORDER BY
		// items to appear in the select list when DISTINCT is used.
		// Strings sort with a case, accent, kana and width sensitive collation. For types 3 and 4
		// a missing value sorts as 0.
		if(property.getType()==PropertyType.STRING){
			selections.append(",isnull("+table + ".value,null)"+" COLLATE Chinese_PRC_CS_AS_KS_WS "+table+"value ");
		}else if(property.getType()!=PropertyType.LONG&&property.getType()!=PropertyType.DOUBLE){
			selections.append(",isnull("+table + ".value,null)"+" "+table+"value ");
		}else{
			selections.append(",isnull("+table + ".value,0)"+" "+table+"value ");
		}
		// The alias is the table name followed by "value", so table T sorts by "Tvalue", the
		// column added to the select list just above.
		orderBy.append(table+"value ");
		if (asc)
			orderBy.append("asc");
		else
			orderBy.append("desc");
		
		// It tells tables() to join the sort tables and getQuerySQL() to add the TOP.
		ifSort=true;

	}

	@Override
	public void sortByOrdinal(boolean asc) {
		if (orderBy.length() > 0) {
			orderBy.append(",");
		}
		if (asc)
			orderBy.append(" n.ORDERNO asc ");
		else
			orderBy.append(" n.ORDERNO desc ");

	}

	private String tables() {
		// When sorting, node n is named once, with a left join of each sort table that no filter
		// lists (a filter's table serves its sort too, and is not listed twice).
		if(ifSort){
			StringBuffer tables = new StringBuffer(" node n");
			for (String table : sortTables) {
				if (!this.tables.contains(table)) {
					tables.append(" left join " + table + " on " + table + ".node_id=n.pkid");
				}
			}
			tables.append(", node_type nt");
			for (String table : this.tables) {
				tables.append("," + table);
			}
			return tables.toString();
		}else{
			// Without sorting, every table is comma-joined, and each join condition lives in the
			// where buffer.
			StringBuffer tables = new StringBuffer(" node n, node_type nt");
			for (String table : this.tables) {
				tables.append("," + table);
			}
			return tables.toString();
		}
		
	}

	private String getQuerySQL() {
		StringBuffer query = null;
		// For example, a sorted query with a sub-property filter begins "SELECT distinct top 100
		// percent  n.* ,...".
		if(ifSort){
			query = new StringBuffer("SELECT top 100 percent ");
		}else{
			query = new StringBuffer("SELECT ");
		}
		if(ifDistinct){
			// SQL Server wants DISTINCT before TOP.
			query.insert("SELECT ".length(), "distinct ");
		}
		query.append(selections.toString());
		query.append(" FROM ");
		query.append(tables());
		query.append(" WHERE ");
		query.append(where);
		if (orderBy.length() > 0) {
			query.append(" ORDER BY ");
			query.append(orderBy);
		}
		return query.toString();
	}

	/**
	 * The FROM and WHERE parts are the same as in the select, including the sort left joins, but
	 * there is no ORDER BY. count(distinct n.pkid) counts a node once even if joins repeat it.
	 */
	private String getCountSQL() {
		StringBuffer query = new StringBuffer("SELECT ");
		if(ifDistinct){
			query.append("count(distinct n.pkid)");
			query.append(" FROM ");
		}else{
			query.append("count(n.pkid)");
			query.append(" FROM ");
		}
		
		query.append(tables());
		query.append(" WHERE ");
		query.append(where);
		
		return query.toString();
	}

	@Override
	public NodeIterator<Node> nodes(boolean recursive) {
		// Definition parameters are inserted at index 0, ahead of the filter parameters, matching
		// this prefix's place in front of the filter conditions. The IDs land in reverse order,
		// which is harmless inside IN lists.
		StringBuffer where=new StringBuffer("n.pkid=nt.pkid and (nt.definition in (? ");
		parameters.add(0,new SQLParameter(Types.VARCHAR,nodeDefinition.getID()));
		// i counts the definition IDs added so far, starting at 1 for this definition's own ID.
		int i=1;
		if(recursive){
			Iterator<NodeDefinition> iterator=nodeDefinition.getInheritDefinitions(true);
			while(iterator.hasNext()){
				String id=iterator.next().getID();
				// 每1000个定义另起一个IN列表
				if(i%1000!=0){
					where.append(",?");
				}else{
					where.append(") or nt.DEFINITION IN (?");
				}
				parameters.add(0,new SQLParameter(Types.VARCHAR,id));
				i++;
			}
		}
		where.append("))");
		// The prefix has no leading AND, so the first " AND" of the filters follows it directly.
		this.where.insert(0, where);
		// The array is taken before the definition parameters are removed, so the iterator gets
		// the full set.
		SQLParameter[] parameters = this.parameters
		.toArray(new SQLParameter[this.parameters.size()]);
	
		String query = getQuerySQL();
		log.debug("query:"+query);
		String count=getCountSQL();
		log.debug("count:"+count);
		// The definition condition and its parameters are taken out again, so that another call
		// builds the same statements.
		this.where.delete(0, where.length());
		// i equals the number of definition parameters inserted at the front, so exactly those are
		// removed and the filter parameters remain.
		this.parameters.subList(0, i).clear();
		return new NodeIteratorImpl<Node>(repository, parameters,query,count);
	}
}
