/*
 * Maps every property type to a text editor. getEditor ignores the type name, builds a fresh
 * TextPropertyEditor and initialises it with the one shared TextEditorInfo. The createEditor
 * variants then set either the property definition or the enum entry and component name on it. The
 * editor-info enumerations always hold that single text entry, whatever property type is asked
 * about.
 */
package com.braravik.longcon.repository.impl;

import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyEditor;
import com.braravik.longcon.repository.PropertyEditorInfo;
import com.braravik.longcon.repository.PropertyEditorManager;
import com.braravik.longcon.repository.PropertyType;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The editor manager of a web application: every property type is edited with a
 * {@link TextPropertyEditor}. Build one at startup (for example as a bean of the Spring
 * context); the constructor makes it the instance that getEditorManager() returns.
 */
public class PropertyEditorManagerImpl extends PropertyEditorManager {

    /**
     * One shared instance is enough because every method of TextEditorInfo returns a constant.
     */
    private static final PropertyEditorInfo TEXT = new TextEditorInfo();

    @Override
    public PropertyEditor getEditor(String type) {
        // A new editor per call keeps the state set on one editor, such as its definition or
        // component name, from reaching another.
        PropertyEditor editor = new TextPropertyEditor();
        editor.init(TEXT);
        return editor;
    }

    @Override
    public PropertyEditor createEditor(PropertyDefinition pd) {
        // The type name is computed from the definition's type, but getEditor ignores it, so every
        // type yields the same kind of editor.
        PropertyEditor editor = getEditor(PropertyType.nameFromValue(pd.getType()));
        editor.setPropertyDefinition(pd);
        return editor;
    }

    /**
     * As PropertyEditorTag calls it: the editor of type name with the enum entry key and the
     * component name val.
     */
    @Override
    public PropertyEditor createEditor(String name, String key, String val) {
        PropertyEditor editor = getEditor(name);
        // These setters run after getEditor has already called init, so they refine an initialised
        // editor.
        editor.setEnumEntry(key);
        editor.setComponentName(val);
        return editor;
    }

    @Override
    public Enumeration<PropertyEditorInfo> getApplicableEditorInfos(String propertyType) {
        // The property type is ignored; the same one-entry enumeration is returned for every type.
        return getPropertyEditorInfos();
    }

    @Override
    public Enumeration<PropertyEditorInfo> getPropertyEditorInfos() {
        // A new enumeration is made on each call, over a fixed single-element list.
        return Collections.enumeration(Collections.singletonList(TEXT));
    }

    /**
     * Describes the text editor, which takes no parameters and edits every property type.
     */
    private static class TextEditorInfo implements PropertyEditorInfo {

        public String getName() {
            return "text";
        }

        public String getDisplayName(Locale locale) {
            return "Text";
        }

        public String getDescription(Locale locale) {
            return "A text field for each value";
        }

        public String getParameter(String name) {
            // The text editor has no parameters, so every name gives null.
            return null;
        }

        /**
         * Null: the editor is for every property type.
         */
        public String getPropertyType() {
            return null;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Class<PropertyEditor> getPropertyEditorClass() {
            // The raw cast is needed because TextPropertyEditor.class is a Class of the subtype,
            // and generic types are invariant.
            return (Class) TextPropertyEditor.class;
        }
    }
}
