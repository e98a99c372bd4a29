/*
 * Struts conditional tag that tests whether a node looked up by name and scope is referenced by
 * other properties. condition() uses condition(false), so the body renders when a reference
 * exists. With the property attribute set, only a reference whose owning node has that ID counts.
 * A node that is not found counts as unreferenced, and a missing name attribute raises a
 * JspException.
 */
package com.braravik.taglib.cms;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyIterator;

import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.TagUtils;
import org.apache.struts.taglib.logic.ConditionalTagBase;

/**
 * 测试当前节点是否被其他节点引用。
 */
public class ReferenceTag extends ConditionalTagBase {
	private static final long serialVersionUID = 923061121631686708L;

	protected boolean condition() throws JspException {
        return condition(false);
    }
    
    

    /**
     * @see org.apache.struts.taglib.logic.ConditionalTagBase#condition(boolean)
     */
    protected boolean condition(boolean desired) throws JspException {
        if (name == null) {
            JspException e =
                new JspException(
					messages.getMessage("empty.noNameAttribute"));
            TagUtils.getInstance().saveException(pageContext, e);
            throw e;
        }

        Node content =
            (Node) TagUtils.getInstance().lookup(pageContext, name, scope);

	    boolean empty = false;
        // A missing node is treated like a node with no references.
        if (content == null) {
            empty=true;
        } else {
            PropertyIterator<Property> references = content.getReferences();
            // Here property holds a node ID rather than a bean property name.
            if (property != null) {
                if (references.hasNext()) {
                    empty = true;
                	while (references.hasNext()) {
                		Property reference = references.next();
                		// For example, with references from properties whose parents have IDs "n1"
                		// and "n2", property "n2" sets empty to false and the loop stops.
                		if (reference.getParent().getID().equals(property)) {
                		    empty = false;
                		    break;
                		}
                	}
                } else {
                    empty = true;
                }
            } else 	
            	if (references.hasNext()) {
                empty = false;
            } else {
                empty = true;
            }    
        }

        // The tag succeeds when the outcome matches desired: true means unreferenced, false means
        // referenced.
        if (empty == desired)
            return (true);
        else
            return (false);
    }
}
