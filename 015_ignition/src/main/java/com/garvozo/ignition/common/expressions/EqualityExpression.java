/*
 * Compares the results of two child expressions and yields a Boolean whose quality is the worse of
 * the two input qualities; opType decides whether that comparison result is inverted.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

/**
 * Two expressions, returns true if their values are equal (or not equal, depending on the op type).
 */
@SuppressWarnings("unused")
public class EqualityExpression extends AbstractExpression {

    /**
     * execute inverts only for NOTEQUAL, while getOpName labels every value other than EQUAL as
     * Not Equal.
     */
    public static final int EQUAL = 0;
    public static final int NOTEQUAL = 1;

    private int opType;

    public EqualityExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;
        setChildren(new Expression[]{e1, e2});
    }

    /**
     * Leaves opType at EQUAL (0) and sets no children, so the children must be supplied before
     * execute is called.
     */
    public EqualityExpression() {}

    @Override
    public @NonNull QualifiedValue execute() throws ExpressionException {
        // Both children are executed every time, so the result quality always reflects both sides.
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();

        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        Object value1 = qv1.getValue();
        Object value2 = qv2.getValue();

        boolean ret;
        // A QualityCode on the left is matched against the right value, read as a user quality
        // code if it is numeric and through getQualityFor on its string form otherwise; two
        // QualifiedValue arrays use deepEquals, and every other pair goes through
        // TypeUtilities.equals.
        if (value1 instanceof QualityCode) {
            ret = compareQualityCodes((QualityCode) value1, value2);
        } else if (value1 instanceof QualifiedValue[] && value2 instanceof QualifiedValue[]) {
            ret = TypeUtilities.deepEquals((QualifiedValue[]) value1, (QualifiedValue[]) value2, true);
        } else {
            ret = TypeUtilities.equals(value1, value2);
        }

        if (opType == NOTEQUAL) {
            ret = !ret;
        }

        QualifiedValue v = new BasicQualifiedValue(ret, quality);

        return v;
    }

    private boolean compareQualityCodes(QualityCode code, Object other) {
        if (other instanceof Number)
            return code.is(QualityCode.getQualityFromUserCode(TypeUtilities.toInteger(other)));
        else
            return code.is(QualityCode.getQualityFor(TypeUtilities.toString(other)));
    }

    @Override
    public Class<?> getType() {
        return Boolean.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOpName() {
        if (opType == EQUAL) {
            return "Equal";
        } else {
            return "Not Equal";
        }
    }

    public int getOpType() {
        return opType;
    }

    public void setBools(boolean bools) {}

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public void setTypeCode(int typeCode) {}
}
