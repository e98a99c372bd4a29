/*
 * Builds Oracle SQL that finds nodes of one node definition. Filter, sort and join fragments are
 * collected as methods are called, and the query and count statements are only put together when
 * nodes is called. Each filter looks up a property definition and adds its value table to the FROM
 * list under an alias from QName.encode. It then appends an AND clause with ? placeholders to the
 * WHERE buffer and pushes the matching SQLParameter in the same order. nodes puts the definition
 * check in front, builds both statements, takes that prefix back out and hands SQL and parameters
 * to NodeIteratorImpl.
 */
package com.braravik.longcon.repository.impl;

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
import com.braravik.longcon.repository.dao.oracle2.QName;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryImpl3 implements InternalQuery{
	private InternalRepository repository;
	private ValueFactory valueFactory;
	/**
	 * Aliases of value tables joined in the FROM list. Because it is a set, filtering on one
	 * property twice joins its table once, and both conditions then apply to the same row.
	 */
	private Set<String> relatedTables;
	/**
	 * Starts as n.* and gets one extra column per property passed to sortByProperty.
	 */
	private StringBuffer selectionFields;
	/**
	 * Every fragment appended here starts with AND, so the WHERE clause only reads correctly once
	 * nodes has put the definition condition in front.
	 */
	private StringBuffer whereSQL;
	private StringBuffer orderBySQL;
	private NodeDefinition nodeDefinition;
	/**
	 * Bind values in the order their ? placeholders appear in whereSQL; each filter appends its
	 * clause and its parameters together to keep the two in step.
	 */
	private List<SQLParameter> params;
	/**
	 * Set by referenced-property filters and read by both statement builders to add distinct.
	 */
	private boolean ifDistinct=false;
	private static final Log log = LogFactory.getLog(QueryImpl3.class);
	public QueryImpl3(InternalRepository repository,NodeDefinition definition){
		this.nodeDefinition=definition;
		this.repository=repository;
		valueFactory=this.repository.getValueFactory();
		selectionFields=new StringBuffer(" n.* ");
		relatedTables=new HashSet<String>();
		params=new Vector<SQLParameter>();
		orderBySQL=new StringBuffer("");
		whereSQL=new StringBuffer("");
	}
	
	/*===============================================================[ property query ]==================================
	 */
	public void filterByProperty(String property, Value value) {
		// A null or empty value means the property must be absent rather than equal to an empty
		// string.
		if(value==null||value.getString()==null||value.getString().equals("")){
			filterByPropertyNotExist(property);
		}else{
			filterByCompareValue(property,value,"=");
		}
	}
	
	/**
	 * Either bound may be null to leave that side open; with both given, the two clauses use the
	 * same alias row, giving an inclusive range from >= from to <= to.
	 */
	public void filterByProperty(String property, Value from, Value to) {
		if (from != null)
			filterByFromValue(property, from);
		if (to != null)
			filterByToValue(property, to);
	}
	
	
	public void filterByNotEqualProperty(String property, Calendar from, Calendar to){
		PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
		if (pDefinition==null)
			throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
		String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
		this.relatedTables.add(alias);
		// Matches values outside the range with both ends excluded, so a value equal to from or to
		// is not matched; from binds the first ? and to the second.
		this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND ("+alias+".value<? OR "+alias+".value>? )");
		this.params.add(new SQLParameter(Types.TIMESTAMP,(new java.sql.Timestamp(from.getTimeInMillis()))));
		this.params.add(new SQLParameter(Types.TIMESTAMP,(new java.sql.Timestamp(to.getTimeInMillis()))));
	}
	
	public void filterByFromValue(String property, Value from) {
		filterByCompareValue(property,from,">=");
	}
	public void filterGreaterThan(String property, Value from) {
		filterByCompareValue(property,from,">");
	}
	public void filterLessThan(String property, Value to) {
		filterByCompareValue(property,to,"<");
	}
	public void filterByToValue(String property, Value to) {
		filterByCompareValue(property,to,"<=");
	}
	public void filterByNotEqualValue(String property, Value value) {
		filterByCompareValue(property,value,"<>");
	}
	
	//compare the value,use referenced property
	private void filterByCompareValue(String property,Value value,String op){
		// A name without a dot is a property of this definition; a dotted name such as author.name
		// follows its first segment to another definition.
		if (property.indexOf(".")==-1){
			PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
			if (pDefinition==null)
				throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
			filterByCompareValue(pDefinition,value,op);
		}else{
			//referenced property
			String[] pids=property.split("[\\.\\/]");
			PropertyDefinition pDefinition1=nodeDefinition.getPropertyDefinition(pids[0]);
			PropertyDefinition pDefinition2=null;
			int pointIndex=property.indexOf('.');
			if (pointIndex<0)
				pointIndex=property.indexOf('/');
			// Everything after the first separator is the second name, so author.name gives pid2
			// name.
			String pid2=property.substring(pointIndex+1);
			// Only FIX and REFERENCE properties lead to another definition; any other type leaves
			// pDefinition2 null and ends in the exception below.
			switch (pDefinition1.getType()){
			case PropertyType.FIX:
				pDefinition2=((ChildNodeDefinition)pDefinition1).getNodeDefinition().getPropertyDefinition(pid2);
				break;
			case PropertyType.REFERENCE:
				pDefinition2=this.repository.getDefinitionManager().getDefinition(pDefinition1.getReferenceType()).getPropertyDefinition(pid2);
				break;
			}
			if (pDefinition2==null)
				throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
			filterByCompareValueForReOrFix(pDefinition1,pDefinition2, value, op);
		}
	}
	
	private void filterByCompareValue(PropertyDefinition pDefinition,Value value,String op){
		String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
		this.relatedTables.add(alias);
		// For <> a null or empty value only requires the property to be present; no placeholder is
		// written, so no parameter is added.
		if (op.equals("<>")){
			if (value==null||value.getString()==null||value.getString().equals("")){
				this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND "+alias+".value is not null");
				return;
			}
			this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND "+alias+".value"+op+"?");
		}else 
			this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND "+alias+".value"+op+"?");
		// The bind type follows the property's declared type, not the Value's, so a LONG property
		// binds value.getLong() as NUMERIC.
		if (value!=null)
			switch (pDefinition.getType()){
			case PropertyType.STRING:
			case PropertyType.PATH:
			case PropertyType.REFERENCE:
				this.params.add(new SQLParameter(Types.VARCHAR,value.getString()));
				break;
			case PropertyType.LONG:
				this.params.add(new SQLParameter(Types.NUMERIC,new Long(value.getLong())));
				break;
			case PropertyType.DOUBLE:
				this.params.add(new SQLParameter(Types.NUMERIC,new Double(value.getDouble())));
				break;
			case PropertyType.DATE:
				this.params.add(new SQLParameter(Types.TIMESTAMP,(new java.sql.Timestamp(value.getDate().getTimeInMillis()))));
				break;
			case PropertyType.BOOLEAN:
				this.params.add(new SQLParameter(Types.BOOLEAN,new Boolean(value.getBoolean())));
				break;
			default:
				throw new IllegalArgumentException("Unable to use type: " + pDefinition.getType() + " for compare condition.");
			}
	}
	

	//filter by referenced property
	private void filterByCompareValueForReOrFix(PropertyDefinition pDefinition1,PropertyDefinition pDefinition2,Value value,String op){
		// Switches both statements to distinct, so each node is listed and counted once.
		this.ifDistinct=true;
		// A REFERENCE value holds the referenced node's id, so the referring row's value is
		// matched against ids of nodes whose target property passes the comparison.
		if (pDefinition1.getType()==PropertyType.REFERENCE){
			String alias=QName.encode(pDefinition1.getType(),pDefinition1.getID());
			String alias1=QName.encode(pDefinition2.getType(),pDefinition2.getID());
			this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND "+alias+".value in (select node_id from "+alias1+" where value "+op+"?)");
			this.relatedTables.add(alias);
		}else{
			// For a FIX property the value sits on a child node named after the property; matching
			// children give their parent_id to compare with n.pkid, and no table is added to
			// relatedTables.
			String alias=QName.encode(pDefinition2.getType(),pDefinition2.getID());
			this.whereSQL.append(" AND n.pkid in (select "+"node.parent_id from "+alias+" s,node where s.value "+op
					+"? AND s.node_id=node.pkid AND node.name='"+pDefinition1.getID()+"')");
		}
		//parameter
		if (value!=null)
			switch (pDefinition2.getType()){
			case PropertyType.STRING:
			case PropertyType.PATH:
			case PropertyType.REFERENCE:
				this.params.add(new SQLParameter(Types.VARCHAR,value.getString()));
				break;
			case PropertyType.LONG:
				this.params.add(new SQLParameter(Types.NUMERIC,new Long(value.getLong())));
				break;
			case PropertyType.DOUBLE:
				this.params.add(new SQLParameter(Types.NUMERIC,new Double(value.getDouble())));
				break;
			case PropertyType.DATE:
				this.params.add(new SQLParameter(Types.TIMESTAMP,(new java.sql.Timestamp(value.getDate().getTimeInMillis()))));
				break;
			case PropertyType.BOOLEAN:
				this.params.add(new SQLParameter(Types.BOOLEAN,new Boolean(value.getBoolean())));
				break;
			default:
				throw new IllegalArgumentException("Unable to use type: " + pDefinition2.getType() + " for compare condition.");
			}
	}
	
	
	
	public void filterByPropertyNotExist(String property){
		PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
		if (pDefinition==null)
			throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
		String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
		// A subquery is used instead of a join, so the table is not added to relatedTables and no
		// parameter is bound.
		this.whereSQL.append(" AND n.PKID not in (select node_id from "+alias+")");
	}
	
	public void filterBySpecifiedDate(String property, Date date) {
		Calendar temp=Calendar.getInstance();
		temp.setTime(date);
		Calendar from=Calendar.getInstance();
		// Example: a date of 31 January gives a range from 31 January 00:00:00 to 1 February
		// 00:00:00. The lenient Calendar rolls day 32 over into the next month. The upper bound is
		// exclusive, so the next day's midnight is left out.
		from.set(temp.get(Calendar.YEAR),temp.get(Calendar.MONTH),temp.get(Calendar.DAY_OF_MONTH),0,0,0);
		Calendar to=Calendar.getInstance();
		to.set(temp.get(Calendar.YEAR),temp.get(Calendar.MONTH),temp.get(Calendar.DAY_OF_MONTH)+1,0,0,0);
		// Calendar.set with year to second keeps the milliseconds of the current time, so they are
		// cleared here to get exact midnights.
		from.set(Calendar.MILLISECOND,0);
		to.set(Calendar.MILLISECOND,0);
		// The lower bound uses >= and the upper bound <, so the whole day is matched and nothing
		// beyond it.
		this.filterByFromValue(property,valueFactory.createValue(from));
		this.filterLessThan(property,valueFactory.createValue(to));
	}
	
	
	/*==============================================================[ keywords query ]===================================
	 */
	public void filterByKeywords(String keywords) {
		
	}
	public void filterByKeywords(String[] keywords) {
		
	}
	public void filterByKeywords(String property, String keywords) {
		PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
		if (pDefinition==null)
			throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
		String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
		this.relatedTables.add(alias);
		// The keyword is wrapped in % for a substring match; any % or _ inside it also acts as a
		// LIKE wildcard.
		this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND "+alias+".value like ? ");
		this.params.add(new SQLParameter(Types.VARCHAR,"%"+keywords+"%"));
	}
	public void filterByKeywords(String property, String[] keywords) {
		PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
		if (pDefinition==null)
			throw new IllegalArgumentException("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
		if (keywords==null||keywords.length==0)
			return;
		String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
		this.relatedTables.add(alias);
		// Keywords are ORed inside one bracket, so {a,b} gives (value like ? OR value like ?) with
		// %a% and %b% bound in that order.
		this.whereSQL.append(" AND "+alias+".node_id=n.pkid AND ("+alias+".value like ? ");
		this.params.add(new SQLParameter(Types.VARCHAR,"%"+keywords[0]+"%"));
		for(int i=1;i<keywords.length;i++){
			this.whereSQL.append(" OR "+alias+".value like ? ");
			this.params.add(new SQLParameter(Types.VARCHAR,"%"+keywords[i]+"%"));
		}
		this.whereSQL.append(")");
	}
	
	public void filterByRefed(String refPro,String nodeID){
		// Compares the stored reference value with the given node id; a dotted refPro takes the
		// referenced-property path.
		this.filterByCompareValue(refPro, valueFactory.createValue(nodeID), "=");//referenced node id
	}
	public void filterByParent(Node parent,boolean recursive){
		//recursive: match all nodes below the parent via connect by
		if (!recursive){
			// Matches only direct children of the parent.
			this.whereSQL.append(" AND n.PARENT_ID =? ");
			this.params.add(new SQLParameter(Types.VARCHAR,parent.getID()));
		}else{
			// start with picks the parent row and connect by prior PKID = PARENT_ID walks down
			// from it; the parent's own id is in the set, so its direct children match as well as
			// deeper ones.
			this.whereSQL.append(" AND n.PARENT_ID in (select t.PKID from NODE t"+
					" start with t.pkid = ? connect by prior PKID = PARENT_ID) ");
			this.params.add(new SQLParameter(Types.VARCHAR,parent.getID()));
		}
	}
	public void filterByProperty(String property, String value) {
		this.filterByProperty(property,valueFactory.createValue(value));
	}
	public void filterByProperty(String property, boolean value) {
		this.filterByProperty(property,valueFactory.createValue(value));
	}
	public void filterByProperty(String property, long value) {
		this.filterByProperty(property,valueFactory.createValue(value));
	}
	public void filterByProperty(String property, Node value) {
		this.filterByProperty(property,valueFactory.createValue(value));
	}
	public void filterByProperty(String property, long from, long to) {
		this.filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}
	public void filterByProperty(String property, double from, double to) {
		this.filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}
	public void filterByProperty(String property, Calendar from, Calendar to) {
		this.filterByProperty(property,valueFactory.createValue(from),valueFactory.createValue(to));
	}
	
	
	/*=============================================================[ execute functions ] =================================
	 */
	public NodeIterator<Node> nodes(){
		// Defaults to also matching nodes of inherited definitions.
		return this.nodes(true);
	}
	public RowIterator execute(){
		// Row results are not offered; nodes is the way to run this query.
		throw new UnsupportedOperationException();
	}
	
	
	/*==============================================[ sorting ] ==============
	 */
	public void sortByProperty(String property,boolean asc){
		PropertyDefinition pDefinition=nodeDefinition.getPropertyDefinition(property);
		// An unknown property is logged and sorting falls back to ordinal order instead of
		// failing.
		if (pDefinition==null){
			log.warn("No property with name " + property + " in definition " + nodeDefinition.getID() + ".");
			sortByOrdinal(asc);
		}else{
			String alias=QName.encode(pDefinition.getType(),pDefinition.getID());
			// The Oracle (+) outer join is added only if no filter has joined this table, so nodes
			// without the property still appear; a join already added by a filter stays an inner
			// join.
			if (!this.relatedTables.contains(alias)) {
				this.relatedTables.add(alias);
				this.whereSQL.append(" AND "+alias+".node_id(+)=n.pkid ");
			}
			// The value is selected under the name aliasvalue and ordered by that name; with
			// distinct, Oracle needs ORDER BY items to be in the select list.
			this.selectionFields.append(","+alias+".value "+alias+"value");
			// Earlier sort keys stay first, so the order of sort calls sets their priority.
			if (this.orderBySQL.length()>0)
				this.orderBySQL.append(",");
			this.orderBySQL.append(alias+"value ");
			if (asc)
				this.orderBySQL.append("asc nulls last");
			else
				this.orderBySQL.append("desc nulls last");
		}
		
	}
	public void sortByOrdinal(boolean asc){
		if (orderBySQL.length()>0)
			orderBySQL.append(",");
		if (asc)
			orderBySQL.append(" n.ORDERNO asc ");
		else
			orderBySQL.append(" n.ORDERNO desc ");
	}
	
	
	/*===============================================================[ generate sql ] ========================================================
	 */
	private String tables(){
		// node_type is always in the FROM list; nodes adds the n.pkid=nt.pkid condition that ties
		// it to node.
		StringBuffer temp=new StringBuffer(" node n, node_type nt");
		for(String alias:this.relatedTables){
            temp.append(","+alias);
		}
		return temp.toString();
	}
	
	
	private String getQuerySQL(){
		//read sql
		StringBuffer sql=new StringBuffer("SELECT ");
		
		//distinct
		if (ifDistinct)
			sql.append("distinct ");
		
		sql.append(this.selectionFields.toString());
		sql.append(" FROM ");
		sql.append(this.tables());
		sql.append(" WHERE ");
		sql.append(this.whereSQL);
		if (orderBySQL.length()>0){
			sql.append(" ORDER BY ");
			sql.append(this.orderBySQL);
		}
		return sql.toString();
	}
	
	/**
	 * Uses the same FROM and WHERE as the query but no ORDER BY; with distinct it counts distinct
	 * pkids so it agrees with the number of rows the query returns.
	 */
	private String getCountSQL(){
		//count sql
		StringBuffer countsql=new StringBuffer("SELECT ");
		if(ifDistinct)
			countsql.append("count(distinct n.pkid) FROM ");
		else
			countsql.append("count(n.pkid) FROM ");
		countsql.append(this.tables());
		countsql.append(" WHERE " );
		countsql.append(this.whereSQL);
		return countsql.toString();
	}
	
	
	public NodeIterator<Node> nodes(boolean recursive){
		StringBuffer filter=new StringBuffer("n.pkid=nt.pkid and (nt.definition in (? ");
		// Definition ids are pushed to the front of params because their placeholders come first
		// in the WHERE clause; they all sit in IN lists, so their order among themselves does not
		// matter.
		this.params.add(0,new SQLParameter(Types.VARCHAR,this.nodeDefinition.getID()));
		int i=1;
		// recursive adds every definition returned by getInheritDefinitions(true).
		if (recursive){
			java.util.Iterator<NodeDefinition> defs=this.nodeDefinition.getInheritDefinitions(true);
			while(defs.hasNext()){
				NodeDefinition def=defs.next();
				String defID=def.getID();
				// i counts the ids already placed, so the own definition plus 999 inherited ones
				// fill the first list and the 1000th inherited id opens a second.
				if (i%1000!=0)
					//less than 1000
					filter.append(",?");
				else
					//an IN list takes at most 1000 items, so start a new one
					filter.append(") or nt.DEFINITION IN (?");
				this.params.add(0,new SQLParameter(Types.VARCHAR,defID));
				i++;
			}
		}
		filter.append("))");
		// Every filter clause starts with " AND ", so this prefix must be in place before the SQL
		// is built. It and its parameters are taken out again below, so another call builds the
		// same statements.
		this.whereSQL.insert(0,filter);
		
		// The array is taken while the definition ids are still in params, so the iterator
		// receives every parameter.
		SQLParameter[] params=this.params.toArray(new SQLParameter[]{});

		String sql=this.getQuerySQL();
		String countSQL=this.getCountSQL();
		// filter.length() and i match exactly what was inserted above, so only the prefix and the
		// definition parameters are removed.
		this.whereSQL.delete(0,filter.length());
		this.params.subList(0,i).clear();
		return new NodeIteratorImpl<Node>(this.repository,params,sql,countSQL);
	}
}
