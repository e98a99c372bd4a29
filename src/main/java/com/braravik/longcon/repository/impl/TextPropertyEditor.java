/*
 * Renders one repository property as HTML form controls and reads the submitted form back into
 * typed values. Callers fill the definition, initial values, component name and enum entries
 * through the setters, and then call renderComponent or parseValues. Both methods use the same
 * field name: the component name, or else the definition ID. So the fields written on one request
 * are the parameters read on the next. Values are made by the value factory of the one Repository
 * bean in the Spring web application context.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyEditor;
import com.braravik.longcon.repository.PropertyEditorInfo;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.taglib.TagUtils;
import org.apache.struts.util.ResponseUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Edits a property as one text field per value, or with enum entries as a choice of them,
 * named after the component name or else the property's ID. Example: a
 * property "title" with the values "a" and "b" renders
 * <code>&lt;input type="text" name="title" value="a"/&gt;&lt;input type="text" name="title" value="b"/&gt;</code>.
 */
public class TextPropertyEditor implements PropertyEditor {

    private PropertyDefinition definition;
    /**
     * Starts as an empty array, so rendering before setInitValues writes one empty field;
     * setInitValues may also store null, which renderComponent handles the same way.
     */
    private Value[] values = new Value[0];
    private String componentName;
    /**
     * Null unless setEnumEntry got a non-null string; while null the editor writes text fields
     * instead of a select.
     */
    private String[] entries;

    /**
     * The text editor takes nothing from its info.
     */
    public void init(PropertyEditorInfo info) {
    }

    /**
     * A text field needs no check script, so nothing is written.
     */
    public void renderValidator(PageContext context) throws JspException {
    }

    /**
     * Writes a choice of the enum entries with the initial values selected, else one field per
     * initial value, or one empty field when there is none.
     */
    public void renderComponent(PageContext context) throws JspException {
        StringBuffer buf = new StringBuffer();
        if (entries != null) {
            List<String> selected = new ArrayList<String>();
            // The null test sits in the loop condition because setInitValues(null) leaves values
            // null.
            for (int i = 0; values != null && i < values.length; i++)
                selected.add(values[i].getString());
            buf.append("<select name=\"").append(ResponseUtils.filter(getComponentName())).append("\">");
            for (int i = 0; i < entries.length; i++) {
                // The entry is escaped for the HTML, but the selected test below uses the raw
                // entry, since the initial values' strings are raw too.
                String entry = ResponseUtils.filter(entries[i]);
                buf.append("<option value=\"").append(entry).append("\"");
                if (selected.contains(entries[i]))
                    buf.append(" selected=\"selected\"");
                buf.append(">").append(entry).append("</option>");
            }
            buf.append("</select>");
        } else if (values == null || values.length == 0) {
            // With no initial values one empty field is still written, so the form always has an
            // input under this name.
            appendField(buf, "");
        } else {
            for (int i = 0; i < values.length; i++)
                appendField(buf, values[i].getString());
        }
        // The whole markup is built first and written to the page in one call.
        TagUtils.getInstance().write(context, buf.toString());
    }

    private void appendField(StringBuffer buf, String value) {
        // Name and value are both passed through ResponseUtils.filter, so quotes and angle
        // brackets in them cannot end the attribute early.
        buf.append("<input type=\"text\" name=\"").append(ResponseUtils.filter(getComponentName()));
        buf.append("\" value=\"").append(ResponseUtils.filter(value)).append("\"/>");
    }

    /**
     * Reads the submitted fields (or the chosen entry) as values of the property's type (strings
     * without a definition), made by the value factory of the web application's repository;
     * empty fields are skipped.
     */
    public Value[] parseValues(HttpServletRequest request) throws Exception {
        // All fields sharing the name come back in form order, matching the several inputs
        // renderComponent writes; when the form had none, the method returns before touching the
        // application context.
        String[] params = request.getParameterValues(getComponentName());
        if (params == null)
            return new Value[0];
        // Throws IllegalStateException when the web application has no root context, and getBean
        // fails unless exactly one Repository bean exists.
        Repository repository = WebApplicationContextUtils.getRequiredWebApplicationContext(
                request.getServletContext()).getBean(Repository.class);
        ValueFactory factory = repository.getValueFactory();
        int type = definition == null ? PropertyType.STRING : definition.getType();
        List<Value> result = new ArrayList<Value>();
        for (int i = 0; i < params.length; i++) {
            // Empty fields are skipped, so the single empty field rendered for no values yields no
            // value; with LONG, the fields "3", "" and "5" give two values.
            if (params[i].length() > 0)
                result.add(factory.createValue(params[i], type));
        }
        return result.toArray(new Value[result.size()]);
    }

    public void setInitValues(Value[] values) {
        this.values = values;
    }

    public void setInitValue(Value value) {
        this.values = new Value[] { value };
    }

    public void setPropertyDefinition(PropertyDefinition pd) {
        this.definition = pd;
    }

    /**
     * A text field takes no parameters, so they are not kept.
     */
    public void setAttribute(String key, String value) {
    }

    /**
     * Keeps the enum entries, separated by commas, that the component offers as its choices.
     */
    public void setEnumEntry(String val) {
        // Spaces are kept and trailing empty parts dropped, so "a, b," gives the entries "a" and "
        // b".
        entries = val == null ? null : val.split(",");
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * An explicit component name wins; with neither it and no definition the name is null.
     */
    private String getComponentName() {
        if (componentName == null && definition != null)
            return definition.getID();
        return componentName;
    }
}
