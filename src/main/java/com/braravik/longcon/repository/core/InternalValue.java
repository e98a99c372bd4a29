package com.braravik.longcon.repository.core;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFormatException;

import java.io.InputStream;
import java.util.Calendar;

/**
 * <strong>NOTE: The interface is provided for system internal development, 
 * can't be used in application system development</strong>
 * <p>
 * This interface represent a internal property value.
 */
public interface InternalValue extends Value, Comparable<Object> {
	/**
	 * The reference-type overloads are ambiguous for a bare null, so callers must cast it, as in
	 * setValue((String) null).
	 */
	public void setValue(long longValue) throws ValueFormatException;	
	public void setValue(double doubleValue) throws ValueFormatException;
	public void setValue(boolean booleanValue) throws ValueFormatException;
    public void setValue(InputStream inputStream) throws ValueFormatException;
    public void setValue(String stringValue) throws ValueFormatException;
    public void setValue(Calendar dateValue) throws ValueFormatException;
    public void setValue(Node referenceValue) throws ValueFormatException;
    public void setValue(Value source) throws ValueFormatException;
    
    public Node getReference() throws ValueFormatException;
}
