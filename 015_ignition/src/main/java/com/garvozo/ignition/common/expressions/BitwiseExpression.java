/*
 * Evaluates integer bitwise operations on two child expressions. execute coerces both child values
 * to Long and throws with both runtime type names when either cannot be used. It then applies the
 * operator chosen by opType and returns a Long whose quality is the worse of the two operand
 * qualities.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

public class BitwiseExpression extends AbstractExpression {
    
    // Operator codes 
    public final static int AND      = 2;
    public final static int OR       = 3;
    public final static int XOR      = 4;
    public final static int LSHIFT   = 5;
    public final static int RSHIFT   = 6;
    
    private int opType;  // one of the operator codes

    /**
     * Simple constructor taking two operand expressions.
     *
     * @param e1 left hand operand 
     * @param e2 right hand operand
     * @param op one of AND, OR, XOR, LSHIFT, RSHIFT
     */
    public BitwiseExpression(Expression e1, Expression e2, int op) {
        opType = op;
        setChildren(new Expression[] { e1, e2 });
    }

    /**
     * opType stays 0, which matches no operator code, until setOpType is called.
     */
    public BitwiseExpression() {}

    public @NonNull QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        QualityCode q = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        // This must be integer type, or can be treated as such 
        Long n1 = (Long) TypeUtilities.coerceNullSafe(qv1.getValue(), Long.class);
        Long n2 = (Long) TypeUtilities.coerceNullSafe(qv2.getValue(), Long.class);
        // When a value was itself null, its type prints as 'null' in the message.
        if (n1 == null || n2 == null) {
            String type1 = qv1.getValue() == null ? null : qv1.getValue().getClass().getName();
            String type2 = qv2.getValue() == null ? null : qv2.getValue().getClass().getName();
            String error = String.format("Unsupported types for %s: '%s' and '%s'", getOpName(), type1, type2);
            throw new ExpressionException(error);
        }

        switch (opType) {
            case AND:
                return v(n1 & n2, q);
            case OR:
                return v(n1 | n2, q);
            case XOR:
                return v(n1 ^ n2, q);
            // Java uses only the low six bits of a long shift count, so 1 LSHIFT 65 gives 2.
            // RSHIFT keeps the sign, so -8 RSHIFT 1 gives -4.
            case LSHIFT:
                return v(n1 << n2.intValue(), q);
            case RSHIFT:
                return v(n1 >> n2.intValue(), q);
            default:
                throw new RuntimeException("Unknown bitwise operator");
        }

            
    }
    
    private BasicQualifiedValue v(long l, QualityCode q) { 
        return new BasicQualifiedValue(l, q);
    } 

    public Class<?> getType() {
        return Long.class;
    }
    
    /**
     * The result is always Long, so the requested type is not stored.
     */
    public void setType(Class<?> t) { 
        // ignored
    } 

    public String getOpName() {
        switch (opType) { 
            case AND:
                return "BAnd";
            case OR:
                return "BOr";
            case XOR:
                return "XOR";
            case LSHIFT:
                return "LShift";
            case RSHIFT:
                return "RShift";
        }
        return "Unknown logical operator";
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int i) {
        opType = i;
    }
}
