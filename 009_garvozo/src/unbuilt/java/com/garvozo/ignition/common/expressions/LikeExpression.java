/*
 * Matches the text of the first child against a pattern given by the second child through
 * SimplePatternSearcher and returns a Boolean.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

public class LikeExpression extends AbstractExpression {
    public LikeExpression(Expression e1, Expression e2) {
        Expression[] e = new Expression[2];
        e[0] = e1;
        e[1] = e2;
        setChildren(e);
    }

    public LikeExpression() { }

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();
        Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());

        Boolean ret;
        // Both values are turned into strings first, so numbers and other types can be matched as
        // text.
        String valStr = TypeUtilities.toString(qv1.getValue());   // Convert to string for search
        String patternStr = TypeUtilities.toString(qv2.getValue());

        // If either side has no string form, the result is a null value with REFERENCE_NOT_FOUND
        // quality, which replaces the worse-of quality computed above.
        if (valStr == null || patternStr == null) {
            ret = null;
            quality = DataQuality.REFERENCE_NOT_FOUND;
        }
        else {
            // The pattern is passed first and the value second.
            ret = SimplePatternSearcher.matches(patternStr, valStr);             // Run search only if we have string to compare
        }
        return new BasicQualifiedValue(ret, quality);
    }

    public String getOpName() {
        return "Like";
    }

    public Class<?> getType() {
        return Boolean.class;
    }

}
