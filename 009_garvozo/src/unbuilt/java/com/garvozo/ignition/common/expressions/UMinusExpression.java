package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

/**
 * Negates the numeric value of its single child.
 */
public class UMinusExpression extends AbstractExpression {

    /**
     * Ctor for use with one expression. Will throw an exception if the given expression argument
     * is not of an acceptable type.
     *
     * @param e1 The only argument operand, must be a Number object
     */
    public UMinusExpression(Expression e1) {
        // If typeMismatch returns without throwing, the children stay unset.
        if (!TypeUtilities.isProperNumber(e1.getType())) {
            typeMismatch(e1, Number.class);
        } else {
            Expression[] expr = new Expression[1];
            expr[0] = e1;
            setChildren(expr);
        }
    }

    /**
     * Default Ctor, leaves the children unset.
     */
    public UMinusExpression() {
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv = children[0].execute();
        Number val = (Number) qv.getValue();
        // A null operand gives a null result, with quality no better than a type conversion error.
        if (val == null)
            return new BasicQualifiedValue(null, DataQuality.worstOf(qv.getQuality(), DataQuality.TYPE_CONVERSION_ERROR));

        // Keep the result's number type: fractional, long or int
        if (TypeUtilities.isFractional(val.getClass())) {

            // Any fractional type, including Float, comes back as a Double.
            return new BasicQualifiedValue(new Double(val.doubleValue() * -1), qv.getQuality());
        } else if ((val.getClass() == Long.class)) {
            return new BasicQualifiedValue(new Long(val.longValue() * -1), qv.getQuality());
        } else {
            // Every other whole number type, such as Short or Byte, comes back as an Integer; the
            // int negation of Integer.MIN_VALUE overflows back to itself.
            return new BasicQualifiedValue(new Integer(val.intValue() * -1), qv.getQuality());
        }
    }

    @Override
    public Class<?> getType() {
        // The declared type follows the child, even though a Float or Short child yields a Double
        // or Integer value.
        return children[0].getType();
    }

    @Override
    public String getOpName() {
        return "Unary Minus";
    }
}
