/*
 * An abstract base for Calculator implementations that stores the Repository passed to
 * setRepository; subclasses read the protected field directly.
 */
package com.braravik.longcon.expression.impl;

import com.braravik.longcon.expression.Calculator;
import com.braravik.longcon.repository.Repository;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: BasicCalculator holds the repository whose value factory the
 * calculators use.</p>
 *
 */
public abstract class BasicCalculator implements Calculator {

	protected Repository repository;

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}
}
