/*
 * Builds a filtered, sorted SQL query over the remote_log table and hands it to a paged iterator.
 * Each filter appends an "and" condition to a shared WHERE clause and pushes its typed parameters
 * onto a list in placeholder order, and each sort extends a shared ORDER BY clause. The
 * constructor always applies the type, user and latest-entry filters first, so later filters only
 * narrow that set, and logs() turns the current state into a query plus a matching count.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.remote.LogCollection;
import com.braravik.longcon.repository.remote.LogIterator;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;

import java.security.Principal;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class LogCollectionImpl implements LogCollection {
	private RemoteManagerExt provider;
	private List<SQLParameter> parameters;
	private StringBuffer table;
	private StringBuffer where;
	private StringBuffer orderBy;
	private Principal user;
	private int type;

	public LogCollectionImpl(RemoteManagerExt provider, Principal user, int type) {
		this.provider = provider;
		// The always-true 1=1 lets every filter append " and ..." without checking whether it is
		// the first condition.
		this.where = new StringBuffer(" WHERE 1=1 ");
		orderBy = new StringBuffer("");
		table = new StringBuffer("");
		this.parameters = new Vector<SQLParameter>();
		this.user = user;
		this.type = type;
		filterByDefault();
	}

	public void filterByType(int type) {
		where.append(" and  c.type=?  ");
		parameters.add(new SQLParameter(java.sql.Types.INTEGER, Integer.valueOf(type)));
	}

	@Override
	public void filterByLogTime(Date from, Date to) {
		where.append(" and c.logdate between ? and ?  ");
		parameters.add(new SQLParameter(java.sql.Types.TIMESTAMP, from));
		parameters.add(new SQLParameter(java.sql.Types.TIMESTAMP, to));
	}

	@Override
	public void filterByContent(String nodeID) {
		where.append(" and c.contentid=?  ");
		parameters.add(new SQLParameter(java.sql.Types.VARCHAR, nodeID));
	}

	public void filterByRemoteCategory(RemoteCategory category) {
		where.append(" and c.remotecategoryid=?  ");
		parameters.add(new SQLParameter(java.sql.Types.VARCHAR, category.getID()));
	}

	// Filters applied to every collection: log type, current user, latest entry only.
	private void filterByDefault(){
		filterByType(type);
		filterByUser(user);
		filterByLatest();
	}
	
	@Override
	public void filterByLocalNodeDefinition(NodeDefinition definition) {
		where.append(" and c.localdefinitionid=?  ");
		parameters.add(new SQLParameter(java.sql.Types.VARCHAR, definition.getID()));
	}

	public void filterByUser(Principal user) {
		where.append(" and c.operatorid=?  ");
		// The user must be non-null, since its name is read to match the operator column.
		parameters.add(new SQLParameter(java.sql.Types.VARCHAR, user.getName()));
	}

	// Keeps only the newest log per content and remote category.
	public void filterByLatest() {
		where.append(" and (c.contentid, c.remotecategoryid, c.pkid) in ( select t.contentid, t.remotecategoryid, max(t.pkid) from remote_log t group by t.contentid, t.remotecategoryid) ");
	}

	@Override
	public void sortByLogdate(boolean asc) {
		addSort("LOGDATE", asc);
	}

	@Override
	public void sortByContent(boolean asc) {
		addSort("CONTENTID", asc);
	}

	@Override
	public void sortByStatus(boolean asc) {
		addSort("STATUS", asc);
	}

	// Appends a sort key to the ORDER BY clause.
	public void addSort(String attribute, boolean asc) {
		if (attribute == null || attribute.equals("")) {

		} else {
			if (orderBy.length() == 0) {
				orderBy.append(" ORDER BY ");
			} else {
				orderBy.append(", ");
			}
			orderBy.append(attribute);
			orderBy.append(" ");
			if (asc)
				orderBy.append("asc");
			else
				orderBy.append("desc");
		}
	}

	@Override
	public LogIterator logs() {
		StringBuffer query = new StringBuffer("SELECT c.* FROM remote_log c ");
		query.append(this.table);
		query.append(this.where);
		query.append(this.orderBy);
		// The count query reuses the same table and WHERE text but leaves out ORDER BY, so one
		// parameter array fits both statements.
		StringBuffer count = new StringBuffer(
				"SELECT COUNT(*) FROM remote_log c  ");
		count.append(this.table);
		count.append(this.where);
		// Copying the list into an array means filters added after this call do not change the
		// returned iterator.
		SQLParameter[] parameters = this.parameters
				.toArray(new SQLParameter[this.parameters.size()]);
		return new LogIteratorImpl(provider, parameters,
				query.toString(), count.toString());
	}

}
