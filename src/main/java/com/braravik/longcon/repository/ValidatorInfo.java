/*
 * Describes a validator: its name, a settable pattern and URL, localized labels, parameters,
 * client-side script and function name, and its implementing class.
 */
package com.braravik.longcon.repository;

import java.util.Locale;

public interface ValidatorInfo {
  public String getName();

  public String getPattern();

  public void setPattern(String pattern);

  public String getDisplayName(Locale locale);

  public String getDescription(Locale locale);

  public String getParameter(String param);

  public String getJavascript();

  public String getJsFunction();

  public Class getValidatorClass();

  public void setUrl(String url);

  public String getUrl();
}
