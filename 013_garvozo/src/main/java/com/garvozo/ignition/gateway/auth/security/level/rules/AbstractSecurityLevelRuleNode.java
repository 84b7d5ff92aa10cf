/*
 * Evaluates a tree of rule nodes depth-first: each node asks every child for a result and, when at
 * least one child yields a level, wraps all child levels under one level named by getName.
 * Subclasses supply the name and may add their own conditions before or after this child pass.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;

import java.util.Objects;
import java.util.Optional;

abstract class AbstractSecurityLevelRuleNode {

    /**
     * Guava's ImmutableSet keeps the copy's insertion order, so children are evaluated in that
     * order.
     */
    private final ImmutableSet<? extends AbstractSecurityLevelRuleNode> children;

    /**
     * Leaf form: with no children, the base evaluate always returns empty.
     */
    AbstractSecurityLevelRuleNode() {
        children = ImmutableSet.of();
    }

    AbstractSecurityLevelRuleNode(ImmutableCollection<? extends AbstractSecurityLevelRuleNode> children) {
        this.children = ImmutableSet.copyOf(Objects.requireNonNull(children, "children cannot be null"));
    }

    abstract String getName();

    /**
     * With children A (yields X) and B (yields nothing), the result is level(name, "", {X}). It is
     * empty only when no child yields anything, and equal child results are kept once.
     */
    Optional<SecurityLevelConfig> evaluate(SecurityLevelEvaluationContext context) {
        ImmutableSet.Builder<SecurityLevelConfig> childResultsBuilder = ImmutableSet.builder();
        for (AbstractSecurityLevelRuleNode child : children) {
            Optional<SecurityLevelConfig> optChildResult = child.evaluate(context);
            if (optChildResult.isPresent()) {
                SecurityLevelConfig childResult = optChildResult.get();
                childResultsBuilder.add(childResult);
            }
        }

        ImmutableCollection<SecurityLevelConfig> childResults = childResultsBuilder.build();
        if (!childResults.isEmpty()) {
            String name = getName();
            SecurityLevelConfig result = new SecurityLevelConfig(name, "", childResults);
            return Optional.of(result);
        }

        return Optional.empty();
    }
}
