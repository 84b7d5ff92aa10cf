package com.garvozo.ignition.gateway.auth.user.grants;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;

import java.util.Objects;
import java.util.Optional;

/**
 * Entity which can be queried to gather the {@link SecurityLevelConfig}s for a given web
 * authentication user.
 *
 * @param config configuration holding the grants
 */
public record UserGrants(UserGrantsConfig config) {
    /**
     * Initializes an instance with the provided configuration.
     *
     * @param config configuration holding the grants
     */
    public UserGrants {
        // Rejecting null here lets getSecurityLevels call config lookups without further checks.
        Objects.requireNonNull(config, "config cannot be null");
    }

    /**
     * Collect and merge all security levels which apply to the provided {@link WebAuthUser}. It is important to note that
     * this method does not take into account existing roles/attributes of the user. It is intended to be the result of a
     * query to {@link UserGrantsConfig} for all security levels configured to be granted to the given user.
     *
     * @param webAuthUser user for which security levels will be collected and merged
     * @return immutable collection of security levels which apply to the user
     */
    public ImmutableCollection<SecurityLevelConfig> getSecurityLevels(WebAuthUser webAuthUser) {
        // Grants found by id and by username are pooled in one set before merging, so a level
        // granted under both keys enters only once; a user with no matches yields an empty merge.
        return SecurityLevelConfig.merge(
                ImmutableSet.<SecurityLevelConfig>builder()
                        // query by id
                        .addAll(
                                Optional.of(webAuthUser)
                                        .map(WebAuthUser::getId)
                                        .flatMap(config::getGrantsById)
                                        .orElseGet(ImmutableSet::of)
                        )
                        // query by username
                        .addAll(
                                Optional.of(webAuthUser)
                                        .map(WebAuthUser::getUserName)
                                        .flatMap(config::getGrantsByUserName)
                                        .orElseGet(ImmutableSet::of)
                        )
                        .build()
                        .toArray(new SecurityLevelConfig[] {})
        );
    }
}
