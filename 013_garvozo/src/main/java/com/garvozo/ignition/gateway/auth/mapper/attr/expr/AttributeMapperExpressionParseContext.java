package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.gateway.auth.expr.AuthExpressionParseContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Specialized expression parse context that is used by {@link ExpressionAttributeMapper}.
 * <p>
 * In addition to providing tag reference bindings and functions, this parse context can reference information about
 * authentication attributes via this expression.
 */
public class AttributeMapperExpressionParseContext extends AuthExpressionParseContext {
  private final Supplier<AttributeSource> attributeSourceSupplier;

  AttributeMapperExpressionParseContext(
    ExpressionParseContext base,
    FunctionFactory functionFactory,
    Supplier<AttributeSource> attributeSourceSupplier) {
    super(base, functionFactory);
    this.attributeSourceSupplier = Objects.requireNonNull(
      attributeSourceSupplier,
      "attributeSourceSupplier cannot be null"
    );
  }

  /**
   * The outer Optional is always present, marking that this context supports IdP attributes; the
   * inner one is empty when no execute call is active on the current thread.
   */
  @Override
  protected Optional<Optional<AttributeSource>> getIdpAttributeSource() {
    return Optional.of(Optional.ofNullable(attributeSourceSupplier.get()));
  }
}
