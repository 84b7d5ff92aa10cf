/*
 * Names its level after the reserved Authenticated level and yields a result only for a context
 * that carries a user.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;

import java.util.Optional;

class AuthenticatedSecurityLevelRuleNode extends AbstractSecurityLevelRuleNode {

    AuthenticatedSecurityLevelRuleNode(ImmutableCollection<SecurityLevelRuleNode> children) {
        super(children);
    }

    @Override
    String getName() {
        return ReservedSecurityLevel.Authenticated.name();
    }

    @Override
    Optional<SecurityLevelConfig> evaluate(SecurityLevelEvaluationContext context) {
        // Returns before any child is evaluated, so an anonymous context never reaches child
        // rules. This node has no rule of its own, so even with a user it yields nothing unless a
        // child matches.
        if (context.getUser().isEmpty()) {
            return Optional.empty();
        }

        return super.evaluate(context);
    }
}
