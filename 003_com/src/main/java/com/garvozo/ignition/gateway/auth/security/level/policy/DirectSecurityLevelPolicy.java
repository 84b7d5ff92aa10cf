/*
 * Looks up the security levels granted directly to a user in the configured collection, once by
 * user ID and once by user name. The two results are combined into one collection and merged.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class DirectSecurityLevelPolicy
        implements Function<WebAuthUser, ImmutableCollection<SecurityLevelConfig>> {

    private final DirectSecurityLevelPolicyConfigCollection config;

    public DirectSecurityLevelPolicy(
            @Nonnull DirectSecurityLevelPolicyConfigCollection config) {
        this.config = config;
    }

    @Nonnull @Override public ImmutableCollection<SecurityLevelConfig> apply(
            @Nonnull WebAuthUser user) {
        // Grants found under either key go into one set, so identical configs listed under both ID
        // and name appear once; a key with no entry adds nothing. Optional.of throws if the user
        // itself is null.
        return SecurityLevelConfig.merge(
            ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(
                    Optional.of(user)
                        .map(WebAuthUser::getId)
                        .flatMap(config::getGrantsById)
                        .orElseGet(ImmutableSet::of)
                ).addAll(
                    Optional.of(user)
                        .map(WebAuthUser::getUserName)
                        .flatMap(config::getGrantsByUserName)
                        .orElseGet(ImmutableSet::of)
                ).build().toArray(new SecurityLevelConfig[0])
        );
    }
}
