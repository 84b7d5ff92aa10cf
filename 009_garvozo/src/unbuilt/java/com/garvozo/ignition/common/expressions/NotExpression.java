/*
 * Negates the Boolean form of its single child's value and keeps the child's quality unchanged.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class NotExpression extends AbstractExpression {
    public NotExpression(Expression e) {
        // The child's declared type is checked at construction; any class that
        // TypeUtilities.isNumber rejects is reported as a mismatch against Boolean.
        if (!TypeUtilities.isNumber(e.getType()))
            typeMismatch(e, Boolean.class);

        Expression[] expr = new Expression[1];
        expr[0] = e;
        setChildren(expr);
    }

    public NotExpression() {
    }

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv = children[0].execute();
        // Coercion happens on each execute, so the child may yield any value that TypeUtilities
        // can turn into a Boolean.
        Boolean b = (Boolean) (TypeUtilities.coerce(qv.getValue(), Boolean.class));
        if (b)
            return new BasicQualifiedValue(Boolean.FALSE, qv.getQuality());
        else
            return new BasicQualifiedValue(Boolean.TRUE, qv.getQuality());
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        return "Logical Not";
    }
}
