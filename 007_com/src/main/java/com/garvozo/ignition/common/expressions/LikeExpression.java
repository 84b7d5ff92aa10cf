/*
 * Evaluates a two-child Like test. The first child's value is matched against the second child's
 * pattern with SimplePatternSearcher. The result is a Boolean carrying the worse of the two child
 * qualities.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import javax.annotation.Nonnull;

public class LikeExpression extends AbstractExpression {
    public LikeExpression(Expression e1, Expression e2) {
        setChildren(new Expression[] {e1, e2});
    }

    public LikeExpression() { }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv1 = children[0].execute();
        QualifiedValue qv2 = children[1].execute();

        QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

        String valStr = TypeUtilities.toString(qv1.getValue());
        String patternStr = TypeUtilities.toString(qv2.getValue());

        Boolean ret = null;

        // If either side has no string form, the value stays null. The quality is then replaced,
        // not combined, with a reference-not-found code, so any child quality is lost.
        if (valStr != null && patternStr != null) {
            ret = SimplePatternSearcher.matches(patternStr, valStr);
        } else {
            quality = QualityCode.Bad_ReferenceNotFound;
        }

        return new BasicQualifiedValue(ret, quality);
    }

    public String getOpName() {
        return "Like";
    }

    public Class<?> getType() {
        return Boolean.class;
    }}
