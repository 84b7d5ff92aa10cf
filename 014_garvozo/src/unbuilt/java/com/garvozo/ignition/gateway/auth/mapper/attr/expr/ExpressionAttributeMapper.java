/*
 * Maps an attribute by evaluating a parsed expression against the AttributeSource and converting
 * the result to the target class. Evaluation errors and results whose quality is not good both
 * become AttributeMapperException. A caller therefore only receives an Optional built from a
 * good-quality value.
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

import javax.annotation.Nonnull;

public class ExpressionAttributeMapper<T> implements AttributeMapper<T> {

    private final AttributeMapperExpression attributeMapperExpression;
    private final Class<T> clazz;

    ExpressionAttributeMapper(@Nonnull AttributeMapperExpression attributeMapperExpression,
                              @Nonnull Class<T> clazz) {
        this.attributeMapperExpression = attributeMapperExpression;
        this.clazz = clazz;
    }

    @Override
    @Nonnull
    public Optional<T> map(@Nonnull AttributeSource attributeSource) throws AttributeMapperException {
        QualifiedValue qv;
        try {
            qv = attributeMapperExpression.execute(attributeSource);
        } catch (ExpressionException e) {
            throw new AttributeMapperException("Unable to map attribute", e);
        }

        QualityCode qualityCode = qv.getQuality();
        // Any quality that is not good is rejected before coercion, and the exception message
        // includes the quality code's string form.
        if (qualityCode.isNotGood()) {
            throw new AttributeMapperException(
                    String.format("Expression emitted a value with quality '%s'",
                            Objects.toString(qualityCode)));
        }

        // The value is coerced to the target class with TypeUtilities.coerceGeneric; an empty
        // Optional comes back only when that coerced value is null.
        return Optional.ofNullable(TypeUtilities.coerceGeneric(qv.getValue(), clazz));
    }
}
