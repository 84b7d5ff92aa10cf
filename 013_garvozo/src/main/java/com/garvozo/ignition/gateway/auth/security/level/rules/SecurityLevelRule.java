/*
 * A single predicate tested against an evaluation context, used by a rule node.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;

public interface SecurityLevelRule {

    boolean evaluate(SecurityLevelEvaluationContext context);
}
