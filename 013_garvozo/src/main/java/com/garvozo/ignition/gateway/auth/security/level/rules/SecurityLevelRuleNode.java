/*
 * Combines a named node that may hold its own rule with child nodes. Children take precedence:
 * when any child matches, their combined result is returned. The node's rule is tested only when
 * no child matches, and then yields a bare level named after the config.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;

import java.util.Objects;
import java.util.Optional;

class SecurityLevelRuleNode extends AbstractSecurityLevelRuleNode {

    private final SecurityLevelRuleNodeConfig config;
    /**
     * May be null, in which case the node matches only through its children.
     */
    private final SecurityLevelRule rule;

    SecurityLevelRuleNode(SecurityLevelRuleNodeConfig config) {
        this(config, null);
    }

    SecurityLevelRuleNode(SecurityLevelRuleNodeConfig config, SecurityLevelRule rule) {
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.rule = rule;
    }

    SecurityLevelRuleNode(ImmutableCollection<? extends SecurityLevelRuleNode> children, SecurityLevelRuleNodeConfig config) {
        this(children, config, null);
    }

    SecurityLevelRuleNode(ImmutableCollection<? extends SecurityLevelRuleNode> children, SecurityLevelRuleNodeConfig config,
        SecurityLevelRule rule) {
        super(children);
        this.config = Objects.requireNonNull(config, "config cannot be null");
        this.rule = rule;
    }

    @Override
    String getName() {
        return config.getName();
    }

    @Override
    Optional<SecurityLevelConfig> evaluate(SecurityLevelEvaluationContext context) {
        Optional<SecurityLevelConfig> result = super.evaluate(context);
        // Because the rule is checked only after the children come up empty, a matching child
        // hides this node's own level. If no child matches and the rule is true, the result is
        // level(name) with no children. If any child matches, the result is level(name, "",
        // childLevels) even when the rule is false.
        if (result.isEmpty() && rule != null && rule.evaluate(context)) {
            String name = getName();
            SecurityLevelConfig securityLevel = new SecurityLevelConfig(name);
            return Optional.of(securityLevel);
        }

        return result;
    }
}
