/*
 * Checks a value against a property definition, optionally with a node and a base node, as
 * configured by parse from an expression.
 */
package com.braravik.longcon.repository;

/**
 * 校验器
 */
public interface Validator {

  void parse(String expression);

  boolean validate(PropertyDefinition pd, Value data);

  boolean validate(PropertyDefinition pd, Value data, Node node);

  boolean validate(PropertyDefinition pd, Value data, Node node, Node baseNode);

  ValidatorInfo getValidatorInfo();
}
