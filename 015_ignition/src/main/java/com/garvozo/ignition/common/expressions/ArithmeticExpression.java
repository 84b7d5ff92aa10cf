/*
 * Evaluates a binary arithmetic node over two child expressions and returns a value whose quality
 * is the worse of the two operand qualities. execute runs both children and handles nulls and
 * string concatenation first. It then converts both values to Number and dispatches on opType to
 * one of four helpers; three of them choose long or double arithmetic from the operand classes,
 * and powOp always uses doubles. The string affinity, fixed at construction, decides whether PLUS
 * with a String concatenates or adds numerically.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

public class ArithmeticExpression extends AbstractExpression {

    // Operator codes
    public final static int PLUS = 0;
    public final static int MINUS = 1;
    public final static int MULT = 2;
    public final static int DIVIDE = 3;
    public final static int MOD = 4;
    public final static int POW = 5;


    /**
     * Affinity matters only when at least one operand is a String: None lets PLUS concatenate,
     * FORCE_NUMERIC always adds or subtracts numerically, and FORCE_INTEGER also truncates both
     * operands to long for PLUS and MINUS.
     */
    public enum StringTypeAffinity {
        None,
        FORCE_NUMERIC,
        FORCE_INTEGER
    }

    private int opType;
    private StringTypeAffinity affinity = StringTypeAffinity.None;

    /**
     * Simple constructor taking two operand expressions.
     *
     * @param e1 left hand operand
     * @param e2 right hand operand
     */
    public ArithmeticExpression(Expression e1, Expression e2, int opType) {
        this(e1, e2, opType, false);
    }

    public ArithmeticExpression(Expression e1, Expression e2, int opType, boolean forceNumeric) {
        this(e1,e2, opType, forceNumeric ? StringTypeAffinity.FORCE_NUMERIC : StringTypeAffinity.None);
    }

    /**
     * Simple constructor taking two operand expressions.
     *
     * @param e1 left hand operand
     * @param e2 right hand operand
     */
    public ArithmeticExpression(Expression e1, Expression e2, int opType, StringTypeAffinity affinity) {
        this.opType = opType;
        this.affinity = affinity;

        setChildren(new Expression[]{e1, e2});
    }

    /**
     * opType defaults to 0, which is PLUS, and no children are set until they are assigned.
     */
    public ArithmeticExpression() {}

    /**
     * Only values whose runtime class is exactly String match here; null counts as not a string.
     */
    protected boolean eitherString(QualifiedValue v1, QualifiedValue v2) {
        boolean v1Str = v1.getValue() != null && v1.getValue().getClass() == String.class;
        boolean v2Str = v2.getValue() != null && v2.getValue().getClass() == String.class;
        return v1Str || v2Str;
    }


    public @NonNull QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();

        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
        if (opType == PLUS && qv1.getValue() == null && qv2.getValue() == null) {
            // Watch for null+null = null, and return a null qualified value.
            return new BasicQualifiedValue(null, quality);
        } else {

            // This is computed once because the switch below also uses it to decide whether the
            // affinity is passed on to addOp.
            boolean eitherString = eitherString(qv1, qv2);
            // Both string types are concatenated for PLUS op:
            if (affinity == StringTypeAffinity.None && opType == PLUS && eitherString) {
                String s1 = (String) TypeUtilities.coerce(qv1.getValue(), String.class);
                String s2 = (String) TypeUtilities.coerce(qv2.getValue(), String.class);
                return new BasicQualifiedValue(s1 + s2, quality);
            }

            // A single null operand does not throw. It returns a null value whose
            // Error_ExpressionEval quality replaces the operands' combined quality.
            if (qv1.getValue() == null) {
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive("Expression left operand is null."));
            } else if (qv2.getValue() == null) {
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive("Expression right operand is null."));
            }

            Number v1, v2;
            try {
                // A value that toNumber cannot convert surfaces as ClassCastException and is
                // rewrapped as ExpressionException quoting that value.
                v1 = TypeUtilities.toNumber(qv1.getValue());
            } catch (ClassCastException ex) {
                throw new ExpressionException(String.format("Unable to cast %s to a number.", qv1.getValue()), ex);
            }

            try {
                v2 = TypeUtilities.toNumber(qv2.getValue());
            } catch (ClassCastException ex) {
                throw new ExpressionException(String.format("Unable to cast %s to a number.", qv2.getValue()), ex);
            }

            if (v1 == null) {
                throw new ExpressionException("Expression left operand is null.");
            } else if (v2 == null) {
                throw new ExpressionException("Expression right operand is null.");
            }

            // Example: 7 DIVIDE 2 gives 3.5 because division always uses doubles, while 7 MULT 2
            // gives the long 14.
            switch (opType) {
                case PLUS:
                case MINUS:
                    // Without a String operand, None is passed, so plain numbers keep their
                    // natural integral or fractional arithmetic.
                    return new BasicQualifiedValue(addOp(v1, v2, eitherString ? affinity : StringTypeAffinity.None), quality);
                case MULT:
                case DIVIDE:
                    return new BasicQualifiedValue(multOp(v1, v2), quality);
                case MOD:
                    return new BasicQualifiedValue(modOp(v1, v2), quality);
                case POW:
                    return new BasicQualifiedValue(powOp(v1, v2), quality);
            }

            throw new IllegalArgumentException("Unknown arithmetic operation: " + opType);
        }
    }


    private Number powOp(Number n1, Number n2) {
        // The result is always a double, even for integral operands: 2 POW 3 gives 8.0.
        return Math.pow(n1.doubleValue(), n2.doubleValue());
    }

    private Number modOp(Number n1, Number n2) {
        // With two integral operands this is a long remainder, which throws ArithmeticException
        // for a zero divisor. Otherwise it is a double remainder, where 5.5 MOD 0 gives NaN. The
        // sign follows the left operand, so -7 MOD 3 is -1.
        if (!TypeUtilities.isFractional(n1.getClass()) && !TypeUtilities.isFractional(n2.getClass())) {
            return n1.longValue() % n2.longValue();
        } else {
            return n1.doubleValue() % n2.doubleValue();
        }
    }

    private Number multOp(Number n1, Number n2) {
        // DIVIDE forces the double branch, so division never truncates and dividing by zero gives
        // Infinity or NaN instead of throwing. Integral MULT wraps on long overflow.
        if (TypeUtilities.isFractional(n1.getClass()) || TypeUtilities.isFractional(n2.getClass()) || opType == DIVIDE) {
            if (opType == MULT) {
                return n1.doubleValue() * n2.doubleValue();
            } else {
                return n1.doubleValue() / n2.doubleValue();
            }
        } else {
            return n1.longValue() * n2.longValue();
        }
    }

    private Number addOp(Number n1, Number n2, StringTypeAffinity opAffinity) {
        // Under FORCE_INTEGER an operand worth 2.7 plus 1 gives 3, not 3.7. Without it, any
        // fractional operand switches to doubles.
        if (opAffinity == StringTypeAffinity.FORCE_INTEGER
                || !(TypeUtilities.isFractional(n1.getClass()) || TypeUtilities.isFractional(n2.getClass()))) {
            //Both integral types (or integer forced) so add as longs
            if (opType == PLUS) {
                return n1.longValue() + n2.longValue();
            } else {
                return n1.longValue() - n2.longValue();
            }
        } else {
            if (opType == PLUS) {
                return n1.doubleValue() + n2.doubleValue();
            } else {
                return n1.doubleValue() - n2.doubleValue();
            }
        }
    }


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
        }
        return "Unknown Arithmetic Operation";
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int i) {
        opType = i;
    }

    public boolean isConcat() {
        return false;
    }

    /**
     * String affinity replaces concat functionality.
     */
    public void setConcat(boolean isConcat) {
        // no op
    }
}
