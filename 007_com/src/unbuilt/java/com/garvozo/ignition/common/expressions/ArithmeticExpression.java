package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Expression object which handles arithmetic calculations on two expressions.  There is
 * no support for bitwise functions (such as AND's and OR's), anything dealing with precedence,
 * etc. If either operand of a plus is a string, the elements will be concatenated.
 * Integer operands give integer results; if either operand is fractional, the calculation
 * is done in floating point. Division and powers are always done in floating point.
 */
public class ArithmeticExpression extends AbstractExpression {

    /**
     * These codes are passed in as opType; any other value makes execute throw
     * IllegalArgumentException.
     */
    public static final int PLUS = 0;
    public static final int MINUS = 1;
    public static final int MULT = 2;
    public static final int DIVIDE = 3;
    public static final int MOD = 4;
    public static final int POW = 5;

    private int opType;

    private StringTypeAffinity affinity = StringTypeAffinity.None;

    public ArithmeticExpression(Expression e1, Expression e2, int opType) {
        this(e1, e2, opType, false);
    }

    public ArithmeticExpression(Expression e1, Expression e2, int opType, boolean forceNumeric) {
        // forceNumeric true makes + add numbers even when an operand is a String.
        this(e1, e2, opType, forceNumeric ? StringTypeAffinity.FORCE_NUMERIC : StringTypeAffinity.None);
    }

    public ArithmeticExpression(Expression e1, Expression e2, int opType, StringTypeAffinity affinity) {
        this.opType = opType;
        this.affinity = affinity;
        Expression[] both = new Expression[2];
        both[0] = e1;
        both[1] = e2;
        setChildren(both);
    }

    public ArithmeticExpression() {
    }

    /**
     * Compares the exact class, so a subclass value or a non-String CharSequence does not count as
     * a string.
     */
    protected boolean eitherString(QualifiedValue v1, QualifiedValue v2) {
        boolean v1Str = v1.getValue() != null && v1.getValue().getClass() == String.class;
        boolean v2Str = v2.getValue() != null && v2.getValue().getClass() == String.class;
        return v1Str || v2Str;
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        // If both are null we return null
        if (opType == PLUS && qv1.getValue() == null && qv2.getValue() == null) {
            return new BasicQualifiedValue(null, quality);
        }

        boolean eitherString = eitherString(qv1, qv2);
        // A null operand is coerced into the concatenated text here, so "a" + null does not reach
        // the null checks below.
        if (affinity == StringTypeAffinity.None && opType == PLUS && eitherString) {
            // + operation --> Concatenate
            String s1 = (String) TypeUtilities.coerce(qv1.getValue(), String.class);
            String s2 = (String) TypeUtilities.coerce(qv2.getValue(), String.class);
            return new BasicQualifiedValue(s1 + s2, quality);
        } else {
            // Null operands give an error-quality result instead of an exception, except for the
            // concatenation case above.
            if (qv1.getValue() == null) {
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive("Expression left operand is null."));

            }
            if (qv2.getValue() == null) {
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive("Expression right operand is null."));
            }

            // Otherwise, treat arguments as numbers
            Number v1;
            try {
                v1 = TypeUtilities.toNumber(qv1.getValue());
            } catch (ClassCastException ex) {
                throw new ExpressionException(String.format("Unable to cast %s to a number.", qv1.getValue()), ex);
            }
            Number v2;
            try {
                v2 = TypeUtilities.toNumber(qv2.getValue());
            } catch (ClassCastException ex) {
                throw new ExpressionException(String.format("Unable to cast %s to a number.", qv2.getValue()), ex);
            }

            if (v1 == null) {
                throw new ExpressionException("Expression left operand is null.");
            }
            if (v2 == null) {
                throw new ExpressionException("Expression right operand is null.");
            }

            switch (opType) {
                case PLUS:
                case MINUS:
                    // Affinity matters only when a String operand was seen; FORCE_INTEGER then
                    // does long arithmetic, so "1.5" + 1 gives 2.
                    return new BasicQualifiedValue(addOp(v1, v2, (eitherString ? affinity : StringTypeAffinity.None)), quality);
                case MULT:
                case DIVIDE:
                    return new BasicQualifiedValue(multOp(v1, v2), quality);
                case MOD:
                    return new BasicQualifiedValue(modOp(v1, v2), quality);
                case POW:
                    return new BasicQualifiedValue(powOp(v1, v2), quality);
                default:
                    throw new IllegalArgumentException("Unknown arithmetic operation: " + opType);
            }

        }

    }

    private Number powOp(Number n1, Number n2) {
        // Always a Double, so 2 ^ 3 gives 8.0.
        return new Double(Math.pow(n1.doubleValue(), n2.doubleValue()));
    }

    private Number modOp(Number n1, Number n2) {
        // Integer operands use long %, so a zero divisor throws ArithmeticException; fractional
        // operands give NaN.
        if (!TypeUtilities.isFractional(n1.getClass()) && !TypeUtilities.isFractional(n2.getClass())) {
            return new Long(n1.longValue() % n2.longValue());
        } else {
            return new Double(n1.doubleValue() % n2.doubleValue());
        }
    }

    private Number multOp(Number n1, Number n2) {
        // If any of the numbers are fractional values, then do floating point multiplication
        if (!TypeUtilities.isFractional(n1.getClass()) && !TypeUtilities.isFractional(n2.getClass())
                && opType != DIVIDE) {
            // Integer
            return new Long(n1.longValue() * n2.longValue());
        } else {
            // Floating point
            if (opType == MULT) {
                return new Double(n1.doubleValue() * n2.doubleValue());
            } else {
                // Divide by zero could occur, but give no exception.
                return new Double(n1.doubleValue() / n2.doubleValue());
            }
        }
    }

    private Number addOp(Number n1, Number n2, StringTypeAffinity opAffinity) {
        if (opAffinity != StringTypeAffinity.FORCE_INTEGER &&
                (TypeUtilities.isFractional(n1.getClass()) ||
                        TypeUtilities.isFractional(n2.getClass()))) {
            // presence of floating point values switches from integer operations to floating point operations
            if (opType == PLUS) {
                return new Double(n1.doubleValue() + n2.doubleValue());
            } else {  // Minus
                return new Double(n1.doubleValue() - n2.doubleValue());
            }
        } else {
            if (opType == PLUS) {
                // Long arithmetic, so an overflow wraps without any error.
                return new Long(n1.longValue() + n2.longValue());
            } else {
                return new Long(n1.longValue() - n2.longValue());
            }
        }
    }


    /**
     * The result type depends on the operand values, so this always returns Object.class.
     *
     * @return A class which the return object of this class will have.
     */
    public Class<?> getType() {
        return Object.class;
    }


    public String getOpName() {
        switch (opType) {
            case PLUS:
                return "PLUS";
            case MINUS:
                return "MINUS";
            case MULT:
                return "MULTIPLY";
            case DIVIDE:
                return "DIVIDE";
            case MOD:
                return "MOD";
            case POW:
                return "POWER";
            default:
                return "Unknown Arithmetic Operation";
        }
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    /**
     * Always returns "false".
     *
     * @return false
     */
    public boolean isConcat() {
        return false;
    }

    /**
     * Does nothing.
     */
    public void setConcat(boolean isConcat) {

    }

    public static enum StringTypeAffinity {
        None,
        FORCE_NUMERIC,
        FORCE_INTEGER
    }
}
