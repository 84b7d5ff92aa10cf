/*
 * Turns a compiled rule expression into a yes/no security-level decision. `evaluate` runs the
 * expression against the caller's evaluation context and passes only when the result has good
 * quality and its value equals `Boolean.TRUE`. An exception or a non-good quality both yield
 * false, and the log message is throttled to once per minute.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRule;

import java.util.Objects;

import org.apache.log4j.Level;

@SuppressWarnings("DuplicatedCode")
class ExpressionSecurityLevelRule implements SecurityLevelRule {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ExpressionSecurityLevelRule");

    private final SecurityLevelRuleExpression expression;

    ExpressionSecurityLevelRule(
        SecurityLevelRuleExpression expression
    ) {
        this.expression = Objects.requireNonNull(expression, "expression cannot be null");
    }


    @Override
    public boolean evaluate(SecurityLevelEvaluationContext context) {

        QualifiedValue qv;
        try {
            // Any exception here, including parse-time bindings that fail at run time, is caught
            // below and turned into a denial rather than propagated to the caller.
            qv = this.expression.execute(context);
        } catch (Exception e) {
            // throttled to once per minute to avoid spamming the logs
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG,
                "Unexpected problem executing the security level rule expression. Evaluating policy to false.", e
            );
            return false;
        }

        QualityCode qualityCode = qv.getQuality();
        if (qualityCode.isGood()) {
            // Only an actual Boolean true passes: a good-quality null, the string "true" or the
            // number 1 all yield false.
            return Boolean.TRUE.equals(qv.getValue());
        }

        // throttle this to avoid possible log spew
        LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, String.format("Expression emitted a value with quality '%s'. Evaluating policy to false.", qualityCode));
        // Bad or uncertain quality denies, for example when a bound node reports that the
        // evaluation context is missing.
        return false;

    }

}
