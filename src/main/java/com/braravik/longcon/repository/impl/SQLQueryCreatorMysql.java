/*
 * Builds QueryMysqlImpl queries over the repository given to setRepository. The constructor
 * registers the creator under "sql" with the global InternalQueryManager instance, so
 * setRepository must follow before any query is created.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.core.QueryCreator;

public class SQLQueryCreatorMysql implements QueryCreator {
	private InternalRepository repository;
	/**
	 * Registers under the key "sql" like the other creators. createQuery builds a QueryMysqlImpl
	 * with the repository set earlier.
	 */
	public SQLQueryCreatorMysql(){
		// The creator is reachable through the manager from this point, before its repository is
		// set.
		InternalQueryManager.getInstance().register("sql", this);
	}

	public void setRepository(InternalRepository repository) {
		this.repository=repository;
	}

	@Override
	public Query createQuery(NodeDefinition node) {
		// A new query per call, bound to the repository set most recently.
		return new QueryMysqlImpl(repository,node);
	}

}
