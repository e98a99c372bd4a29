/*
 * Renders a property editor component into the page. doEndTag takes a property definition and
 * starting values from a definition bean or from a node property, and lets propValues replace
 * those values. It then builds an editor from an explicit editor type or from the definition,
 * seeds it with the values and has it render through the page context. release resets the lookup
 * attributes but not the editor type, enum entry or component name.
 */
package com.braravik.taglib.cms;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyEditor;
import com.braravik.longcon.repository.PropertyEditorManager;
import com.braravik.longcon.repository.Value;
import com.braravik.taglib.SpringTagSupport;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.TagUtils;

public class PropertyEditorTag extends SpringTagSupport {
	private static final long serialVersionUID = -8988415426914523586L;
	/**
	 * Bean name that, with property and scope, locates a Property; used only when definition is
	 * unset.
	 */
	private String name;
	private String property;
	/**
	 * Name of a scoped PropertyDefinition bean; it takes precedence over name and supplies its
	 * default values.
	 */
	private String definition;	
	/**
	 * Either the name of a scoped Value array or a comma-separated list of node IDs or literal
	 * strings.
	 */
	private String propValues;
	private String scope;	
	private String propertyEditorType;
	private String enumEntry; //type enumerate
	private String componentName;

	public int doEndTag() throws JspException {
		PropertyDefinition propDefinition = null;
		Value[] values = new Value[0];
		// If neither definition nor name is set, propDefinition stays null and values stays empty.
		if (definition != null) {			
			propDefinition = (PropertyDefinition) TagUtils.getInstance().lookup(pageContext,
					definition, scope);
			values = propDefinition.getDefaultValues();						
		} else {
			if (name != null) {				
				Property nodeProperty = (Property) TagUtils.getInstance().lookup(pageContext,
						name, property, scope);
				propDefinition = nodeProperty.getDefinition();
				values = nodeProperty.getValues();					
			}			
		}
		
        if (propValues != null) {        	
        	// A bean found under this name is used as is and must be a Value array; only when no
        	// bean is found is the text parsed as a list.
        	Object objValue = TagUtils.getInstance().lookup(pageContext, propValues, scope); 
        	if (objValue == null && propValues != null) {
        		String entry;
        		String[] entries = propValues.split(",");
        		List<Value> tmpValues = new ArrayList<Value>();
        		for (int i = 0; i<entries.length; i++) {        			
        			entry = entries[i];
        			// Entries containing an underscore are skipped. For example, "a1,b_2,c3"
        			// yields values for a1 and c3 only, each a node reference if the repository
        			// has a node with that ID and a string value otherwise.
        			if (entries[i].indexOf("_") == -1) {
        				Node node = getRepository().getNode(entry);
        				if (node != null)
        					tmpValues.add(getRepository().getValueFactory().createValue(node));
        				else
                			tmpValues.add(getRepository().getValueFactory().createValue(entry));
        			}        		
        		}
        		// If every entry was skipped, the values from the definition or property are kept.
        		if (tmpValues.size() != 0)
        			values = tmpValues.toArray(new Value[tmpValues.size()]);
        	} else
        		values = (Value[])objValue;        	
        }        
        
        PropertyEditor editor = null;
        // An explicit editor type wins over the definition. One of propertyEditorType, definition
        // or name must be given, because editor is used unconditionally below.
        if (propertyEditorType != null) {
        	editor = PropertyEditorManager.getEditorManager().createEditor(propertyEditorType, enumEntry, componentName);
        } else {
        	if (propDefinition != null) {
        		editor = PropertyEditorManager.getEditorManager().createEditor(propDefinition);
        		// A componentName attribute overrides the name the definition-based editor would
        		// otherwise carry.
        		if (componentName != null) editor.setComponentName(componentName);
        	}	
        }
        editor.setInitValues(values);
        editor.renderComponent(pageContext);
        
		return super.doEndTag();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String property) {
		this.property = property;
	}
	
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	
	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setPropValues(String propValues) {
		this.propValues = propValues;
	}

	public void setPropertyEditorType(String propertyEditorType) {
		this.propertyEditorType = propertyEditorType;
	}

	public void setEnumEntry(String enumEntry) {
		this.enumEntry = enumEntry;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}
	
	public String getDefinition() {
		return definition;
	}
	
	public String getScope() {
		return scope;
	}

	public String getPropValues() {
		return propValues;
	}

	public String getPropertyEditorType() {
		return propertyEditorType;
	}

	public String getEnumEntry() {
		return enumEntry;
	}

	public String getComponentName() {
		return componentName;
	}

	/**
	 * Clears only the attributes used to find the definition and values.
	 */
	@Override
	public void release() {
		name = null;
		scope = null;
		property = null;
		definition = null;
		propValues = null;
	}
	
}
