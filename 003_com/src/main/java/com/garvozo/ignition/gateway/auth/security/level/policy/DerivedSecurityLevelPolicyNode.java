/*
 * Evaluates a tree of named security levels against a context and returns the level a node grants,
 * together with any child levels that matched. Evaluation is depth first: each node appends its
 * name to the path and evaluates every child. It falls back to its own policy only when no child
 * matched. While a policy test runs, the path sits in the logging diagnostic context.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class DerivedSecurityLevelPolicyNode {
    private static final String DERIVED_SECURITY_LEVEL_POLICY = "derived-security-level-policy";

    private final String name;

    private final DerivedSecurityLevelPolicy policy;

    private final ImmutableCollection<DerivedSecurityLevelPolicyNode> children;

    public DerivedSecurityLevelPolicyNode(
            @Nonnull String name,
            @Nullable DerivedSecurityLevelPolicy policy,
            @Nonnull ImmutableCollection<DerivedSecurityLevelPolicyNode> children) {
        this.name = name;
        this.policy = policy;
        this.children = children;
    }

    private static boolean evaluate(
            @Nonnull DerivedSecurityLevelPolicy policy,
            @Nonnull SecurityLevelPolicyEvaluationContext context,
            @Nonnull String... path) {
        try {
            // The joined path, such as root/Authenticated/admin, tags log lines written during the
            // test; the finally block removes it even if the test throws.
            MDC.put(DERIVED_SECURITY_LEVEL_POLICY, StringUtils.join(path, "/"));
            return policy.test(context);
        } finally {
            MDC.remove(DERIVED_SECURITY_LEVEL_POLICY);
        }
    }

    @Nonnull
    public Optional<SecurityLevelConfig> evaluate(
            @Nonnull SecurityLevelPolicyEvaluationContext context,
            @Nonnull String... path) {
        // ArrayUtils.add returns a new array, so each child sees its parent's path and never a
        // sibling's name.
        final String[] thisPath = ArrayUtils.add(path, name);
        final ImmutableCollection<SecurityLevelConfig> childResults = children.stream()
            .map(child -> child.evaluate(context, thisPath))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(ImmutableSet.toImmutableSet());

        // A matching child implies this level too, and this node's own policy is not run.
        if (!childResults.isEmpty()) {
            return Optional.of(new SecurityLevelConfig(name, "", childResults));
        }

        // A missing policy counts as no match.
        final boolean result = Optional.ofNullable(policy)
            .map(p -> evaluate(p, context, thisPath))
            .orElse(false);

        if (result) {
            return Optional.of(new SecurityLevelConfig(name, "", childResults));
        }
        else {
            return Optional.empty();
        }
    }
}
