/*
 * Turns a DerivedSecurityLevelPolicyExpression into a yes-or-no policy test that answers false
 * whenever the outcome is in doubt. test runs the expression against the given context and answers
 * true only for a Good-quality value equal to Boolean.TRUE. An ExpressionException, or any quality
 * other than good, is logged and answered false.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy.expr;

import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicy;
import com.garvozo.ignition.gateway.auth.security.level.policy.SecurityLevelPolicyEvaluationContext;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;

/**
 * A derived security level policy that uses an expression to determine if the security level policy holds true of an
 * evaluation context.
 */
public class ExpressionSecurityLevelPolicy implements DerivedSecurityLevelPolicy {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ExpressionSecurityLevelPolicy");

    private final DerivedSecurityLevelPolicyExpression expression;

    ExpressionSecurityLevelPolicy(@Nonnull DerivedSecurityLevelPolicyExpression expression) {
        this.expression = expression;
    }

    @Override
    public boolean test(@Nonnull SecurityLevelPolicyEvaluationContext context) {
        final QualifiedValue qv;

        // Any ExpressionException raised while the expression runs ends evaluation here with false
        // instead of propagating to the caller.
        try {
            qv = expression.execute(context);
        } catch (ExpressionException e) {
            LogUtil.logOncePerMinute(
                LOG,
                Level.ERROR,
                Level.DEBUG,
                "Unexpected problem executing the security level policy expression. Evaluating policy to false.",
                e
            );
            return false;
        }

        QualityCode qualityCode = qv.getQuality();
        if (qualityCode.isGood()) {
            // Only an actual Boolean TRUE counts. A null from an empty lookup, the string "true"
            // or the number 1 all give false.
            return Boolean.TRUE.equals(qv.getValue());
        }

        // This covers values such as the evaluation-error result the parse context produces when
        // no evaluation context is available.
        LogUtil.logOncePerMinute(
            LOG,
            Level.WARN,
            Level.DEBUG,
            String.format("Expression emitted a value with quality '%s'. Evaluating policy to false.", qualityCode)
        );

        return false;
    }
}
