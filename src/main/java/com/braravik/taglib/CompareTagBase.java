/*
 * Adds no behaviour; the Struts comparison logic is inherited unchanged.
 */
package com.braravik.taglib;

/**
 * Base of the compare tags: the Struts CompareTagBase.
 */
public abstract class CompareTagBase extends org.apache.struts.taglib.logic.CompareTagBase {
    private static final long serialVersionUID = 1L;
}
