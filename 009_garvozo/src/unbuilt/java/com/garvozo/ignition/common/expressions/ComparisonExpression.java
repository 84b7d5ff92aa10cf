/*
 * Compares two child values with greater, less, greater-or-equal or less-or-equal and yields a
 * Boolean carrying the worse of the two qualities. Construction accepts only children that are
 * numeric, Date or enum. At execution each value is turned into a Number according to its child's
 * declared type: Dates become epoch milliseconds and enums go through an integer conversion. The
 * pair is then compared as doubles or as longs, depending on their runtime classes.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.Date;

public class ComparisonExpression extends AbstractExpression {
    public final static int GREATER = 0;
    public final static int LESS = 1;
    public final static int GT_EQ = 2;
    public final static int LT_EQ = 3;

    /**
     * One of the four constants above; any other value makes execute throw a RuntimeException. The
     * no-argument constructor leaves it at 0, which is GREATER.
     */
    private int opType;

    public ComparisonExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;

        Class<?> t1 = e1.getType();
        if (!TypeUtilities.isProperNumber(t1) && t1 != Date.class && !t1.isEnum())
            typeMismatch(e1, Number.class);
        Class<?> t2 = e2.getType();
        if (!TypeUtilities.isProperNumber(t2) && t2 != Date.class && !t2.isEnum())
            typeMismatch(e2, Number.class);
        Expression[] e = new Expression[2];
        e[0] = e1;
        e[1] = e2;
        setChildren(e);
    }

    public ComparisonExpression() {
    }

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());

        Number n1, n2;
        // The branch follows the child's declared type, not the runtime class of its value.
        Class<?> t1 = children[0].getType();
        if (t1 == Date.class) {
            // A Date becomes its millisecond time, so two Dates compare chronologically and a Date
            // can also be compared with a plain number.
            n1 = ((Date) (qv1.getValue())).getTime();
        }
        else if (t1.isEnum()) {
            n1 = TypeUtilities.toInteger(qv1.getValue());
        }
        else {
            n1 = (Number) qv1.getValue();
        }

        Class<?> t2 = children[1].getType();
        if (t2 == Date.class) {
            n2 = ((Date) (qv2.getValue())).getTime();
        }
        else if (t2.isEnum()) {
            n2 = TypeUtilities.toInteger(qv2.getValue());
        }
        else {
            n2 = (Number) qv2.getValue();
        }

        // A missing number yields a null value with EXPRESSION_EVAL_ERROR quality instead of the
        // combined quality.
        if (n1 == null || n2 == null)
            return new BasicQualifiedValue(null, DataQuality.EXPRESSION_EVAL_ERROR);

        Boolean ret = null;
        // If either side is fractional, both are compared as doubles: Integer 3 against Double 2.5
        // compares 3.0 with 2.5, so GREATER is true. Otherwise both are widened to long, so
        // Integer 5 against Long 7 makes LESS true.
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
                    throw new RuntimeException("Unknown comparison operator: " + opType);
            }
        }
        else { // integer types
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
                    throw new RuntimeException("Unknown comparison operator: " + opType);
            }
        }
        return new BasicQualifiedValue(ret, quality);
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        switch (opType) {
            case GREATER:
                return "Greater Than";
            case LESS:
                return "Less Than";
            case GT_EQ:
                return "Greater Than or Equal";
            case LT_EQ:
                return "Less Than or Equal";
            default:
                return "Unknown comparison operation";
        }
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }
}
