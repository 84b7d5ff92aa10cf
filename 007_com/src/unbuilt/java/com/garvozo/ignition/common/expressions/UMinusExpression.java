/*
 * Negates the numeric value of its single child expression, keeping the child's quality on the
 * result.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Represents a UMINUS operation where we convert a unary ("-") to a negation of an expression.
 */
public class UMinusExpression
    extends AbstractExpression {

    public UMinusExpression(Expression e1) {
        setChildren(new Expression[]{e1});
    }

    public UMinusExpression() {
    }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv = children[0].execute();

        Number val;
        try {
            // A value that cannot be coerced is a hard error, while a null number below becomes a
            // null value with a type-conversion quality instead.
            val = TypeUtilities.toNumber(qv.getValue());
        }
        catch (ClassCastException ex) {
            throw new ExpressionException(String.format("Unable to cast %s to a number.", qv.getValue()), ex);
        }

        if (val == null) {
            return new BasicQualifiedValue(null, QualityCode.worstOf(qv.getQuality(), QualityCode.Error_TypeConversion));
        }

        // The result type follows the operand: fractional values become Double, Long stays Long,
        // and every other number becomes Integer, so a Short 5 yields Integer -5.
        if (TypeUtilities.isFractional(val.getClass())) {
            return new BasicQualifiedValue(new Double(val.doubleValue() * -1), qv.getQuality());
        }
        else if (val.getClass() == Long.class) {
            return new BasicQualifiedValue(new Long(val.longValue() * -1), qv.getQuality());
        }
        else {
            return new BasicQualifiedValue(new Integer(val.intValue() * -1), qv.getQuality());
        }
    }

    /**
     * The declared type is taken from the operand expression.
     */
    public Class<?> getType() {
        return children[0].getType();
    }

    public String getOpName() {
        return "Unary Minus";
    }
}
