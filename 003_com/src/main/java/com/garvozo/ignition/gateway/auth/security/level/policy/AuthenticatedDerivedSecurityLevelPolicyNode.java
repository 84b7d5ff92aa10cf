/*
 * Builds a derived-level node named after the reserved Authenticated level that has no policy of
 * its own. It can therefore match only through its children, and only when the evaluation context
 * holds a user.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.Optional;

import javax.annotation.Nonnull;

public class AuthenticatedDerivedSecurityLevelPolicyNode extends DerivedSecurityLevelPolicyNode {
    public AuthenticatedDerivedSecurityLevelPolicyNode(
            @Nonnull ImmutableCollection<DerivedSecurityLevelPolicyNode> children) {
        super(ReservedSecurityLevel.Authenticated.name(), null, children);
    }

    @Nonnull
    @Override
    public Optional<SecurityLevelConfig> evaluate(
            @Nonnull SecurityLevelPolicyEvaluationContext context,
            @Nonnull String... path) {
        // Without a user the whole subtree is skipped, so none of the child policies ever run.
        return context.getUser().isPresent() ? super.evaluate(context, path) : Optional.empty();
    }
}
