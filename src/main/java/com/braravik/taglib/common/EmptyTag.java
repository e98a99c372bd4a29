/*
 * Adds nothing; the Struts logic tag is exposed under this package.
 */
package com.braravik.taglib.common;

/**
 * Tests that a parameter is empty: the Struts EmptyTag.
 */
public class EmptyTag extends org.apache.struts.taglib.logic.EmptyTag {
	private static final long serialVersionUID = 1L;
}
