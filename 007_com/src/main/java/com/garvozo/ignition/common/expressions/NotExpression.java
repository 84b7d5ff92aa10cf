/*
 * Logical negation of a single child. The child's value is coerced to Boolean and inverted, and
 * the child's quality is kept.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

public class NotExpression extends AbstractExpression {
    public NotExpression(Expression e) {
        Expression[] expr = new Expression[1];
        expr[0] = e;
        setChildren(expr);
    }

    public NotExpression() { }

    // Special Not case: expects boolean child
    @Nonnull
    public QualifiedValue execute() throws ExpressionException {

        QualifiedValue qv = children[0].execute();

        Boolean b = null;
        try {
            // A ClassCastException during coercion is rethrown as an ExpressionException that
            // names the value. A failed cast therefore aborts evaluation instead of producing an
            // error quality.
            b = (Boolean) TypeUtilities.coerceNullSafe(qv.getValue(), Boolean.class);
        } catch (ClassCastException ex) {
            throw new ExpressionException(String.format("Unable to cast %s to boolean.", qv.getValue()), ex);
        }

        // When coercion yields null, the result is a null value. Its quality is the worse of the
        // child quality and a type-conversion error.
        if (b == null) {
            return new BasicQualifiedValue(null, QualityCode.worstOf(qv.getQuality(), QualityCode.Error_TypeConversion));
        } else if (b) {
            return new BasicQualifiedValue(Boolean.FALSE, qv.getQuality());
        } else {
            return new BasicQualifiedValue(Boolean.TRUE, qv.getQuality());
        }
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        return "Logical Not";
    }
}
