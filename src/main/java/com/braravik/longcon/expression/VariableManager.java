package com.braravik.longcon.expression;

/**
 * 
 * <p>Title: Longcon Portal Desktop</p>
 *
 * <p>Description: VariableManager manager the mapping from the placeholder
 * to apply its supporting calculator. </p>
 *
 */
public interface VariableManager {
	
	/**
	 * Returns the calculator that supplies the value for a placeholder variable.
	 */
	Calculator getCalculator(String variable);
	
	String[] getVariables();

	String getDisplayName(String variable);

}
