/*
 * Builds QueryImpl queries over the repository given to setRepository. The constructor registers
 * the creator under "sql" with the global InternalQueryManager instance, so it must be followed by
 * setRepository before any query is created.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.core.QueryCreator;

public class SQLQueryCreator implements QueryCreator {
	private InternalRepository repository;
	/**
	 * Registers under the key "sql" like the other creators. createQuery builds a QueryImpl, the
	 * Oracle query over the shared value tables, with the repository set earlier.
	 */
	public SQLQueryCreator(){
		// Registration happens in the constructor, so the manager can hand out this creator before
		// setRepository runs, and a query made in between gets a null repository.
		InternalQueryManager.getInstance().register("sql", this);
	}

	public void setRepository(InternalRepository repository) {
		this.repository=repository;
	}

	@Override
	public Query createQuery(NodeDefinition node) {
		// A new query per call, bound to the repository set most recently.
		return new QueryImpl(repository,node);
	}

}
