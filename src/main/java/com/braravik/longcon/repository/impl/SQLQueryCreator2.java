/*
 * Registers itself under "sql" with the query manager when constructed, and creates QueryImpl2
 * queries bound to the repository set through setRepository. Until setRepository is called,
 * created queries receive a null repository.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.Query;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.core.InternalRepository;
import com.braravik.longcon.repository.core.QueryCreator;

public class SQLQueryCreator2 implements QueryCreator {
	private InternalRepository repository;
	public SQLQueryCreator2(){
		//注册一个Query生成器
		InternalQueryManager.getInstance().register("sql", this);
	}

	public void setRepository(InternalRepository repository) {
		this.repository=repository;
		
	}

	@Override
	public Query createQuery(NodeDefinition node) {
		return new QueryImpl2(repository,node);
	}

}
