package com.garvozo.ignition.common.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Levels with fixed names. Each one has a path from the root of the security level hierarchy, used
 * by find.
 */
public enum ReservedSecurityLevel {

    Authenticated(
            "Represents a user who has been authenticated by the system.",
            "Authenticated"
    ),
    /**
     * Roles is looked up as the child Roles of a top-level Authenticated, not as a top-level
     * entry.
     */
    Roles(
            "Represents the roles that a user has.",
            "Authenticated", "Roles"
    ),
    SecurityZones(
            "Represents the security zones that a user has.",
            "SecurityZones"
    );

    private final String description;
    private final String[] path;

    ReservedSecurityLevel(
            @Nonnull String description,
            @Nonnull String... path
    ) {
        this.description = description;
        this.path = path;
    }

    /**
     * @return the description of this {@link ReservedSecurityLevel}.
     */
    @Nonnull
    public String description() {
        return this.description;
    }

    /**
     * Tells whether the given {@code str} can represent this {@link ReservedSecurityLevel}.
     */
    public boolean matches(@Nullable String str) {
        // Exact, case-sensitive comparison with the constant's name. A null argument gives false.
        return this.name().equals(str);
    }

    /**
     * @return the {@link SecurityLevelConfig} corresponding to this {@link ReservedSecurityLevel},
     * if it exists in the parent's hierarchy.
     */
    @Nonnull
    public Optional<SecurityLevelConfig> find(
            @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs
    ) {
        return SecurityLevelConfig.find(securityLevelConfigs, this.path);
    }

    /**
     * Appends {@code children} to this {@link ReservedSecurityLevel}.
     */
    @Nonnull
    public SecurityLevelConfig withChildren(@Nonnull String... childNames) {
        SecurityLevelConfig[] children = Arrays.stream(childNames)
                .map(SecurityLevelConfig::new)
                .toArray(SecurityLevelConfig[]::new);
        return withChildren(children);
    }

    /**
     * Appends {@code children} to this {@link ReservedSecurityLevel}.
     */
    @Nonnull
    public SecurityLevelConfig withChildren(@Nonnull SecurityLevelConfig... children) {
        // The result is a single node named after the constant, not nested under its path. For
        // example, Roles.withChildren gives a top-level Roles node.
        return new SecurityLevelConfig(this.name(), this.description, ImmutableSet.copyOf(children));
    }
}
