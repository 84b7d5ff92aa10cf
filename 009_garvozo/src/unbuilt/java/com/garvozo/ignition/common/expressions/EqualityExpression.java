/*
 * Tests two child values for equality or inequality through TypeUtilities.equals and gives a
 * Boolean with the worse of the two qualities. Unlike the other binary operators, it places no
 * type limit on its children.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

public class EqualityExpression extends AbstractExpression {
    public final static int EQUAL = 0;
    public final static int NOTEQUAL = 1;
    
    /**
     * Holds EQUAL or NOTEQUAL; execute negates only for NOTEQUAL, so any other value behaves as
     * EQUAL.
     */
    private int opType;

    public EqualityExpression(Expression e1, Expression e2, int opType) {
        this.opType = opType;

        Expression[] e = new Expression[2];
        e[0] = e1;
        e[1] = e2;
        setChildren(e);
    }

    public EqualityExpression() {
    }

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
        
        boolean ret = TypeUtilities.equals(qv1.getValue(), qv2.getValue());
        // NOTEQUAL reuses the equality test and flips its result, so both operators share the same
        // comparison rules.
        if (opType == NOTEQUAL) {
            ret = !ret;
        }
        return new BasicQualifiedValue(ret, quality);
    }

    public Class<?> getType() {
        return Boolean.class;
    }

    public String getOpName() {
        // Only EQUAL is labelled Equal; every other op type is shown as Not Equal.
        return (opType == EQUAL ? "Equal" : "Not Equal");
    }

    public int getOpType() {
        return opType;
    }
    
    // Bean-style setter; the value is ignored
    public void setBools(boolean t){
    	
    }
    
    public void setOpType(int opType) {
        this.opType = opType;
    }
    
    // Bean-style setter; the value is ignored
    public void setTypeCode(int t){
    	
    }
}
