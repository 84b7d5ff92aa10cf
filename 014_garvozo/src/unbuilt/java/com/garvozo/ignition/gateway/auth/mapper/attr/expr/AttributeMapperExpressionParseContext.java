/*
 * Parse context that hands an AttributeSource to the inherited auth expression context through
 * getIdpAttributeSource. The supplier is asked on every call, so the result is whatever the
 * supplier returns at evaluation time. For AttributeMapperExpression, that is the thread-local
 * getter.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.gateway.auth.expr.AuthExpressionParseContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AttributeMapperExpressionParseContext extends AuthExpressionParseContext {
    
    private final Supplier<AttributeSource> attributeSourceSupplier;
    
    AttributeMapperExpressionParseContext(@Nullable ExpressionParseContext base,
                                          @Nonnull FunctionFactory functionFactory,
                                          @Nonnull Supplier<AttributeSource> attributeSourceSupplier) {
        super(base, functionFactory);
        this.attributeSourceSupplier = attributeSourceSupplier;
    }
    
    @Nonnull
    @Override
    protected Optional<Optional<AttributeSource>> getIdpAttributeSource() {
        // The outer Optional is always present here. The inner one is empty when the supplier
        // yields null, as the thread-local getter does outside AttributeMapperExpression.execute.
        return Optional.of(Optional.ofNullable(attributeSourceSupplier.get()));
    }
}
