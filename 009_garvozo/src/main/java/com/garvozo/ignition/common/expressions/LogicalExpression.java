/*
 * Combines two child expressions with a boolean AND or OR and yields a Boolean whose quality is
 * the worse of the two input qualities. Construction accepts only children that are boolean or
 * numeric. At execution each child's value is coerced to Boolean before the two are combined.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

public class LogicalExpression extends AbstractExpression {
    public final static int AND = 2;
    public final static int OR = 3;
    
    /**
     * Holds AND or OR; any other value makes execute throw and makes getOpName report an unknown
     * operator. The no-argument constructor leaves it at 0, so setOpType must be called before
     * executing.
     */
    private int opType;

    public LogicalExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;
        
        if (!TypeUtilities.isBoolean(e1.getType()) && !TypeUtilities.isProperNumber(e1.getType())) {
        	typeMismatch(e1, Boolean.class);
        }
        
        if (!TypeUtilities.isBoolean(e2.getType()) && !TypeUtilities.isProperNumber(e2.getType())) {
        	typeMismatch(e2, Boolean.class);
        }

        Expression[] e = new Expression[2];
        e[0] = e1;
        e[1] = e2;
        setChildren(e);
    }

    public LogicalExpression() {
    }

    public QualifiedValue execute() throws ExpressionException {
        // Both children are always executed, even when the first already decides the result, so
        // both qualities feed the worst-of calculation.
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        Quality q = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
        boolean b1 = ((Boolean) (TypeUtilities.coerce(qv1.getValue(), Boolean.class))).booleanValue();
        boolean b2 = ((Boolean) (TypeUtilities.coerce(qv2.getValue(), Boolean.class))).booleanValue();

        boolean ret;
        switch (opType) {
        case AND:
            ret = b1 && b2;
            return new BasicTagValue(new Boolean(ret), q);
        case OR:
            ret = b1 || b2;
            return new BasicTagValue(new Boolean(ret), q);
        default:
            throw new RuntimeException("Unknown logical operator");
        }
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        switch (opType) {
        case AND:
            return "And";
        case OR:
            return "Or";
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
