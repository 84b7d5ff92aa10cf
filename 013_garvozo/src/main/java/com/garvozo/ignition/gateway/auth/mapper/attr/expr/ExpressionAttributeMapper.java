/*
 * Runs a parsed expression against an attribute source and turns its output into an optional value
 * of the class requested at construction. The map method executes the wrapped expression, turns
 * expression failures into AttributeMapperException, rejects any result whose quality is not good,
 * and then coerces the raw value to the target class. One instance can be shared, because the
 * wrapped expression's execute is synchronized.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Objects;
import java.util.Optional;

/**
 * This attribute mapper reads attributes from a specified attribute source using {@link Expression}s.
 *
 * @param <T> The type of expected value type emitted from the configured expression's main expression
 */
public class ExpressionAttributeMapper<T> implements AttributeMapper<T> {
  private final AttributeMapperExpression attributeMapperExpression;
  private final Class<T> clazz;

  ExpressionAttributeMapper(
    AttributeMapperExpression attributeMapperExpression,
    Class<T> clazz) {
    this.attributeMapperExpression = Objects.requireNonNull(
      attributeMapperExpression,
      "attributeMapperExpression cannot be null"
    );
    this.clazz = Objects.requireNonNull(clazz, "clazz cannot be null");
  }

  @Override
  public Optional<T> map(AttributeSource attributeSource) throws AttributeMapperException {
    QualifiedValue qv;
    try {
      // Concurrent map calls on the same instance run one at a time here, since execute is
      // synchronized and sets up and tears down the expression on each call.
      qv = attributeMapperExpression.execute(attributeSource);
    } catch (ExpressionException e) {
      throw new AttributeMapperException("Unable to map attribute", e);
    }

    QualityCode qualityCode = qv.getQuality();
    // Any quality other than good fails the mapping with an exception instead of returning empty,
    // so callers can tell an evaluation problem apart from a missing value.
    if (qualityCode.isNotGood()) {
      throw new AttributeMapperException(String.format(
        "Expression emitted a value with quality '%s'",
        qualityCode
      ));
    }

    Object value = qv.getValue();
    // The target class is the Class passed in at creation; for roles it is an ArrayList class, so
    // T is only as precise as that Class object.
    T mappedAttribute = TypeUtilities.coerceGeneric(value, clazz);
    // A coerced null value yields an empty result.
    return Optional.ofNullable(mappedAttribute);
  }
}
