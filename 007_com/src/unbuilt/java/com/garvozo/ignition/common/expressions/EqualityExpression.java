/*
 * Compares the values of two children for equality or inequality, chosen by an integer op type. It
 * returns a Boolean whose quality is the worse of the two child qualities. When the left value is
 * a QualityCode, the right side is looked up as a quality code, by number or by name. All other
 * values are compared through TypeUtilities.equals.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Normal equality test between two values.
 */
public class EqualityExpression extends AbstractExpression {
    /**
     * Op type values. In execute, any value other than NOTEQUAL gives a plain equality result,
     * while getOpName labels anything other than EQUAL as Not Equal.
     */
    public static final int EQUAL = 0;
    public static final int NOTEQUAL = 1;

    private int opType = EQUAL;

    public EqualityExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;
        setChildren(new Expression[] {e1, e2});
    }

    public EqualityExpression() { }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();

        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        boolean ret;

        Object value1 = qv1.getValue();
        Object value2 = qv2.getValue();

        // Special check for comparing a QualityCode with a quality code!
        if (value1 instanceof QualityCode) {
            // Only the left side is checked for a QualityCode. A QualityCode on the right with an
            // ordinary value on the left goes through TypeUtilities.equals instead.
            ret = compareQualityCodes((QualityCode) value1, value2);
        } else {
            ret = TypeUtilities.equals(value1, value2);
        }

        if (opType == NOTEQUAL)
            ret = !ret;

        return new BasicQualifiedValue(ret, quality);
    }

    private boolean compareQualityCodes(QualityCode code, Object other) {
        // A Number is converted to an integer code before the lookup. Any other value is looked up
        // by its string form.
        if (other instanceof Number) {
            return code.is(QualityCode.getQualityFor(TypeUtilities.toInteger(other).intValue()));
        } else {
            return code.is(QualityCode.getQualityFor(TypeUtilities.toString(other)));
        }
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        return opType == EQUAL ? "Equal" : "Not Equal";
    }

    public int getOpType() {
        return opType;
    }

    public void setBools(boolean bools) {
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public void setTypeCode(int typeCode) {
    }
}
