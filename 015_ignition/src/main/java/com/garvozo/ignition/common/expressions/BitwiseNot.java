/*
 * Computes the bitwise complement of one child value after coercing it to Long, keeping the
 * child's quality; for example, 5 becomes -6.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

public class BitwiseNot extends AbstractExpression {

    /**
     * Simple constructor taking a single operand expression
     *
     * @param e child expression
     */
    public BitwiseNot(Expression e) {
        setChildren(new Expression[] { e });
    }

    public BitwiseNot() {}

    public @NonNull QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv = children[0].execute();
        Number num;

        try {
            num = (Long) TypeUtilities.coerceNullSafe(qv.getValue(), Long.class);
        } catch (ClassCastException ex) {
            throw new ExpressionException(String.format("Unable to cast %s to a number.", qv.getValue()), ex);
        }
        // A value that coerces to null gives a null result whose quality is no better than
        // Error_TypeConversion, rather than an exception. A ClassCastException, by contrast, is
        // rewrapped as ExpressionException.
        if (num == null)
            return new BasicQualifiedValue(null, QualityCode.worstOf(qv.getQuality(), QualityCode.Error_TypeConversion));

        return toTagValue(~num.longValue(), qv);

    }

    /**
     * The result keeps the operand's own quality, since the complement itself adds no evaluation
     * error.
     */
    private QualifiedValue toTagValue(Number n, QualifiedValue qv) {
        return new BasicQualifiedValue(n, qv.getQuality());
    }

    public Class<?> getType() {
        return Long.class;
    }

    public String getOpName() {
        return "Bitwise NOT";
    }
}
