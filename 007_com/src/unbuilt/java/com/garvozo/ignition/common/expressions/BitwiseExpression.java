/*
 * Evaluates a binary bitwise operation on two child expressions and yields a long result. Both
 * child values are coerced to Long. If either coercion gives null, evaluation fails with an
 * ExpressionException that names both operand classes. Otherwise the opType code, set at
 * construction or through setOpType, picks the operator, and the result carries the worse of the
 * two child qualities.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Expression object which handles bitwise operations on two expressions.
 */
public class BitwiseExpression extends AbstractExpression {


    /**
     * Codes start at 2; a code outside 2 to 6 is named "Unknown logical operator" by getOpName and
     * throws when executed.
     */
    public static final int AND = 2;
    public static final int OR = 3;
    public static final int XOR = 4;
    public static final int LSHIFT = 5;
    public static final int RSHIFT = 6;

    private int opType;

    public BitwiseExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;
        Expression[] both = new Expression[2];
        both[0] = e1;
        both[1] = e2;
        setChildren(both);
    }

    public BitwiseExpression() {
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        QualityCode q = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
        Long n1 = (Long) TypeUtilities.coerceNullSafe(qv1.getValue(), Long.class);
        Long n2 = (Long) TypeUtilities.coerceNullSafe(qv2.getValue(), Long.class);

        // As long as both children are integer/long types, we can move on to the actual logic
        if (n1 == null || n2 == null) {
            // getName gives the fully qualified class name, for example java.lang.String, and a
            // null value appears as null in the message.
            String type1 = qv1.getValue() == null ? null : qv1.getValue().getClass().getName();
            String type2 = qv2.getValue() == null ? null : qv2.getValue().getClass().getName();
            String error = String.format("Unsupported types for %s: '%s' and '%s'", getOpName(), type1, type2);
            throw new ExpressionException(error);
        } else {
            switch (opType) {
                case AND:
                    return qualified(n1 & n2, q);
                case OR:
                    return qualified(n1 | n2, q);
                case XOR:
                    return qualified(n1 ^ n2, q);
                case LSHIFT: {
                    // A Java long shift uses only the low six bits of the right operand, so 1 <<
                    // 65 gives 2, not 0.
                    return qualified(n1 << n2, q);
                }
                case RSHIFT: {
                    // >> is an arithmetic shift that copies the sign bit in, so -8 >> 1 gives -4.
                    return qualified(n1 >> n2, q);
                }
                default:
                    throw new RuntimeException("Unknown bitwise operator");
            }

        }
    }


    private BasicQualifiedValue qualified(long value, QualityCode q) {
        return new BasicQualifiedValue(value, q);
    }

    @Override
    public Class<?> getType() {
        return Long.class;
    }

    /**
     * Ignores its argument; getType stays Long.class.
     */
    public void setType(Class<?> type) {
    }


    public String getOpName() {
        switch (opType) {
            case AND:
                return "BAnd";
            case OR:
                return "BOr";
            case XOR:
                return "XOR";
            case LSHIFT:
                return "LShift";
            case RSHIFT:
                return "RShift";
            default:
                return "Unknown logical operator";
        }
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }


}
