package com.garvozo.ignition.gateway.auth.security.level.rules;

/**
 * Pairs the node context a rule is built for with that rule's own config.
 */
public interface SecurityLevelRuleContext {

    SecurityLevelRuleNodeContext context();

    SecurityLevelRuleConfig config();
}
