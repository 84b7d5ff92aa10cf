/*
 * Evaluates the bitwise complement of a single child expression as a long. The child value is
 * coerced to Long. A null result gives a null value whose quality is no better than a
 * type-conversion error. A successful coercion keeps the child's own quality.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Expression object which handles bitwise NOT on a single expression. This needs to be done differently
 * from logical expressions because this is a Unary operator instead of a Binary operator.
 *
 */
public class BitwiseNot extends AbstractExpression {


    public BitwiseNot(Expression e) {
        Expression[] expr = new Expression[1];
        expr[0] = e;
        setChildren(expr);
    }

    public BitwiseNot() {
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {

        QualifiedValue qv = children[0].execute();
        Number num;
        try {
            num = (Long) TypeUtilities.coerceNullSafe(qv.getValue(), Long.class);
        } catch (ClassCastException ex) {
            throw new ExpressionException(String.format("Unable to cast %s to a number.", qv.getValue()), ex);
        }
        if (num == null)
            return new BasicQualifiedValue(null, QualityCode.worstOf(qv.getQuality(), QualityCode.Error_TypeConversion));

        // ~n equals -n - 1, so 0 gives -1 and 5 gives -6.
        return toTagValue(~num.longValue(), qv);
    }

    private QualifiedValue toTagValue(Number n, QualifiedValue qv) {
        return new BasicQualifiedValue(n, qv.getQuality());
    }

    @Override
    public Class<?> getType() {
        return Long.class;
    }


    public String getOpName() {
        return "Bitwise NOT";
    }

}
