/*
 * Evaluates an ordering comparison between two child expressions and returns a Boolean carrying
 * the worse operand quality. toNumber converts both values, so dates compare by epoch milliseconds
 * and enums by their integer form. The comparison runs in double arithmetic if either number is
 * fractional and in long arithmetic otherwise. A null operand, or a value that converts to null,
 * yields a null result with Error_ExpressionEval quality instead of false.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

import org.jspecify.annotations.NonNull;

public class ComparisonExpression extends AbstractExpression {

    // Comparison operator codes
    public final static int GREATER = 0;
    public final static int LESS = 1;
    public final static int GT_EQ = 2;
    public final static int LT_EQ = 3;

    private int opType;

    /**
     * Simple constructor taking two operand expressions.
     *
     * @param e1 left hand operand 
     * @param e2 right hand operand
     */
    public ComparisonExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;

        Expression[] both = {e1, e2};
        setChildren(both);
    }
    
    /**
     * opType defaults to 0, which is GREATER, until setOpType is called.
     */
    public ComparisonExpression() {}

    public @NonNull QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        
        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
        Object v1 =  qv1.getValue();
        Object v2 = qv2.getValue();
        // Comparing with null does not throw: it falls through to the null result with
        // Error_ExpressionEval, discarding the operands' own qualities.
        if (v1 != null && v2 != null) {

            Number n1;
            try {
                n1 = toNumber(v1);
            } catch (ClassCastException e) {
                throw new ExpressionException("Lefthand operator for '" + getOpName() + "' not numeric.", e);
            }

            Number n2;
            try {
                n2 = toNumber(v2);
            } catch (ClassCastException e) {
                throw new ExpressionException("Righthand operator for '" + getOpName() + "' not numeric.", e);
            }

            // toNumber can return null, so both results are checked
            if (n1 != null && n2 != null) {
                Boolean ret;

                // Example: 3 GREATER 2.5 compares as doubles and is true, and any comparison
                // involving NaN is false. Two integral values compare as longs, so values above
                // 2^53 are not rounded.
                if (TypeUtilities.isFractional(n1.getClass()) || TypeUtilities.isFractional(n2.getClass())) {
                    double d1 = n1.doubleValue();
                    double d2 = n2.doubleValue();

                    switch (opType) {
                        case GREATER:
                            ret = d1 > d2;
                            break;
                        case LESS:
                            ret = d1 < d2;
                            break;
                        case GT_EQ:
                            ret = d1 >= d2;
                            break;
                        case LT_EQ:
                            ret = d1 <= d2;
                            break;
                        default:
                            throw new ExpressionException("Unknown comparison operator: " + opType);
                    }
                } else {
                    long long1 = n1.longValue();
                    long long2 = n2.longValue();

                    switch (opType) {
                        case GREATER:
                            ret = long1 > long2;
                            break;
                        case LESS:
                            ret = long1 < long2;
                            break;
                        case GT_EQ:
                            ret = long1 >= long2;
                            break;
                        case LT_EQ:
                            ret = long1 <= long2;
                            break;
                        default:
                            throw new ExpressionException("Unknown comparison operator: " + opType);
                    }
                }

                return new BasicQualifiedValue(ret, quality);
            }
        }
        return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
    }

    /**
     * A Date becomes its getTime milliseconds, an enum goes through TypeUtilities.toInteger, and a
     * Number is used as is. Anything else goes to TypeUtilities.toNumber, whose ClassCastException
     * the caller rewraps with the operand side named.
     */
    private Number toNumber(Object v) throws ClassCastException {
        Number n;
        Class<?> t = v.getClass();

        if (Date.class.isAssignableFrom(t)) {
            n = ((Date)v).getTime();
        } else if (t.isEnum()) {
            // Enums are converted through TypeUtilities.toInteger
            n = TypeUtilities.toInteger(v);
        } else if (Number.class.isAssignableFrom(t)) {
            n = (Number) v;
        } else {
            // May throw class cast exception if unable to convert
            n = TypeUtilities.toNumber(v);
        }
        return n;
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        switch(opType) {
            case GREATER:
				return "Greater Than";
            case LESS:
				return "Less Than";
            case GT_EQ:
                return "Greater Than or Equal";
            case LT_EQ:
				return "Less Than or Equal";
        }
        return "Unknown comparison operation";
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int i) {
        opType = i;
    }
}
