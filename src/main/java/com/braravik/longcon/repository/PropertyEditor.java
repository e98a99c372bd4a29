package com.braravik.longcon.repository;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Renders a property's validation script and its input component into the JSP page, and turns the
 * submitted request back into Value objects. parseValues may throw any Exception, so callers have
 * to handle checked failures.
 */
public interface PropertyEditor {

  /**
   * 对编辑器做第一次初始化
   * @param info PropertyEditorInfo
   */
  public void init(PropertyEditorInfo info);

  /**
   * 输出编辑属性值对应的校验程序
   * @throws JspException
   */
  public void renderValidator(PageContext context) throws JspException;

  /**
   * 输出编辑属性值对应的界面显示部分
   * @throws JspException
   */
  public void renderComponent(PageContext context) throws JspException;

  /**
   * 分析提交的页面数据，得到一个值的集合
   * @param request HttpServletRequest
   * @return Value[]
   */
  public Value[] parseValues(HttpServletRequest request) throws Exception;

  /**
   * 设置初始化（编辑）一个属性时的值集合
   */
  public void setInitValues(Value[] values);

  /**
   * 设置初始化（编辑）一个属性时的值
   * @param value Value
   */
  public void setInitValue(Value value);

  /**
   * 设置编辑的属性
   * @param pd PropertyDefinition
   */
  public void setPropertyDefinition(PropertyDefinition pd);

  /**
   * 设置编辑器中的某个参数信息
   * @param key
   * @param value
   */
  public void setAttribute(String key, String value);

  /**
   * 设置枚举值
   * @param val
   */
  public void setEnumEntry(String val);

  /**
   * 设置生成组件的名字
   * @param componentName
   */
  public void setComponentName(String componentName);
}
