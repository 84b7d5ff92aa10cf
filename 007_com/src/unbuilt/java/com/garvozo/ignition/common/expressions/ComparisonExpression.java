/*
 * Evaluates an ordering comparison (greater, less, and their or-equal forms) between two child
 * values and yields a Boolean with the worse of the two qualities. Each value is first turned into
 * a Number by toNumber. If a value is null, or its conversion gives null, the result is a null
 * value with Error_ExpressionEval quality instead of the combined quality. Two whole numbers are
 * compared as longs; if either number is fractional, both are compared as doubles.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Expression object which handles comparison evaluations on two expressions.  There is
 * no support for equality or logical comparisons, only greater than, less than, etc. These are
 * numerical comparisons; dates, enums and other values are converted to numbers first.  The result is
 * a boolean.
 *
 */
public class ComparisonExpression extends AbstractExpression {

    /**
     * A code outside 0 to 3 gets a descriptive name from getOpName but throws when executed.
     */
    public static final int GREATER = 0;
    public static final int LESS = 1;
    public static final int GT_EQ = 2;
    public static final int LT_EQ = 3;

    private int opType;

    public ComparisonExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;
        Expression[] both = {e1, e2};
        setChildren(both);
    }

    public ComparisonExpression() {
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {

        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        Object v1 = qv1.getValue();
        Object v2 = qv2.getValue();

        // A null operand yields an error-quality null rather than an exception, and the children's
        // own qualities are not merged into it.
        if (v1 == null || v2 == null) {
            return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
        }

        Number n1;
        try {
            // A value that cannot be converted raises ClassCastException, reported here with the
            // operator name and which side failed.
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


        if (n1 == null || n2 == null) {
            return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
        }

        Boolean ret;

        // Comparing longs directly keeps precision that doubles lose: 9007199254740993 and
        // 9007199254740992 differ as longs but become equal as doubles.
        if (!TypeUtilities.isFractional(n1.getClass()) && !TypeUtilities.isFractional(n2.getClass())) {
            // Integer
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
        } else {
            // Floating point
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
        }

        return new BasicQualifiedValue(ret, quality);
    }

    /**
     * Dates become epoch milliseconds, so a later date compares greater. Enums go through
     * TypeUtilities.toInteger, numbers pass through unchanged, and any other value goes to
     * TypeUtilities.toNumber.
     */
    private Number toNumber(Object v) throws ClassCastException {
        Class<?> cls = v.getClass();
        Number n;

        if (Date.class.isAssignableFrom(cls)) {
            // getTime returns a long, so two dates always take the integer branch.
            n = ((Date) v).getTime();
        } else if (cls.isEnum()) {
            n = TypeUtilities.toInteger(v);
        } else if (Number.class.isAssignableFrom(cls)) {
            n = (Number) v;
        } else {
            n = TypeUtilities.toNumber(v); //this can automatically parse strings
        }

        return n;
    }


    /**
     * Returns the java-type of the expected result as a class.
     *
     * @return A class which the return object of this class will have.
     * Always returns Boolean.class, as comparison operations
     * always result in a true/false result.
     */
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
