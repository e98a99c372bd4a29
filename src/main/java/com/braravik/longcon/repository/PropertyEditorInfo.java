/*
 * Describes a property editor: its name, localized labels, parameters, the property type it serves
 * and its implementing class.
 */
package com.braravik.longcon.repository;

import java.util.Locale;

public interface PropertyEditorInfo {

  public String getName();

  public String getDisplayName(Locale locale);

  public String getDescription(Locale locale);

  public String getParameter(String name);

  public String getPropertyType();

  public Class<PropertyEditor> getPropertyEditorClass();

}
