/*
 * Prepares the ordered top-level configs that the tree model is built from. The selected levels
 * are merged into the available ones, so a selected level missing from the available set still
 * gets a node. The built-in levels are then added where missing: Authenticated with a Roles child,
 * and Security Zones. Finally the list is sorted so the reserved levels lead and Roles heads the
 * Authenticated children. The class only holds static helpers.
 */
package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import org.jspecify.annotations.NonNull;

public class SecurityLevelUtilities {

    static ImmutableCollection<SecurityLevelConfig> sortAndMergeWithBuiltIns(
        @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
        @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels
    ) {
        // Merging comes first so a selected Authenticated is checked for Roles. Sorting comes last
        // so the added built-ins are ordered too.
        return sort(withBuiltIns(mergeConfigs(securityLevelConfigs, selectedSecurityLevels)));
    }

    static @NonNull ImmutableCollection<SecurityLevelConfig> sort(
        @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs
    ) {
        // Authenticated sorts first, then Security Zones, then the remaining names.
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return securityLevelConfigs.stream()
            .sorted((a, b) -> {
                // reserved names always come first
                String nameA = a.getName();
                String nameB = b.getName();

                if (ReservedSecurityLevel.Authenticated.matches(nameA)) {
                    return -1;
                }
                else if (ReservedSecurityLevel.Authenticated.matches(nameB)) {
                    return 1;
                }
                else if (ReservedSecurityLevel.SecurityZones.matches(nameA)) {
                    return -1;
                }
                else if (ReservedSecurityLevel.SecurityZones.matches(nameB)) {
                    return 1;
                }
                else {
                    return nameA.compareTo(nameB);
                }
            })
            .map(config -> {
                // check for children on "Authenticated" and move "Roles" to the top
                String name = config.getName();
                // Only Authenticated's direct children are reordered, with Roles first and the
                // rest by name. Deeper levels and other configs keep their order.
                if (ReservedSecurityLevel.Authenticated.matches(name)) {
                    return new SecurityLevelConfig(
                        name,
                        config.getDescription(),
                        config.getChildren().stream()
                            .sorted((a, b) -> {
                                String nameA = a.getName();
                                String nameB = b.getName();

                                if (ReservedSecurityLevel.Roles.matches(nameA)) {
                                    return -1;
                                }
                                else if (ReservedSecurityLevel.Roles.matches(nameB)) {
                                    return 1;
                                }
                                else {
                                    return nameA.compareTo(nameB);
                                }
                            })
                            .collect(ImmutableList.toImmutableList())
                    );
                }
                else {
                    return config;
                }
            })
            .collect(ImmutableList.toImmutableList());
    }

    static @NonNull ImmutableCollection<SecurityLevelConfig> withBuiltIns(
        @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs
    ) {
        // If several configs match Authenticated, findAny picks one of them.
        var authenticated = securityLevelConfigs.stream()
            .filter(config -> ReservedSecurityLevel.Authenticated.matches(config.getName()))
            .findAny()
            .orElse(null);

        if (authenticated == null) {
            // ensure the Authenticated.Roles structure exists
            SecurityLevelConfig roles = ReservedSecurityLevel.Roles.withoutChildren();
            authenticated = ReservedSecurityLevel.Authenticated.withChildren(roles);
            securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(securityLevelConfigs)
                .add(authenticated)
                .build();
        }
        else {
            // ensure the Authenticated.Roles structure exists
            var authenticatedChildren = authenticated.getChildren();
            SecurityLevelConfig roles = authenticatedChildren.stream()
                .filter(config -> ReservedSecurityLevel.Roles.matches(config.getName()))
                .findAny()
                .orElse(null);

            // When Roles is missing under an existing Authenticated, a new Authenticated is built
            // with Roles appended to its children.
            if (roles == null) {
                roles = ReservedSecurityLevel.Roles.withoutChildren();
                authenticatedChildren = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(authenticatedChildren)
                    .add(roles)
                    .build();

                // and update the collection
                authenticated = ReservedSecurityLevel.Authenticated.withChildren(authenticatedChildren.toArray(
                    SecurityLevelConfig[]::new));
                // Every entry matching Authenticated is dropped by name before the rebuilt one is
                // added, so the old version does not remain beside the new one.
                securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(
                        securityLevelConfigs.stream()
                            .filter(config -> !ReservedSecurityLevel.Authenticated.matches(config.getName()))
                            .collect(ImmutableSet.toImmutableSet())
                    )
                    .add(authenticated)
                    .build();
            }
        }

        var securityZones = securityLevelConfigs.stream()
            .filter(config -> ReservedSecurityLevel.SecurityZones.matches(config.getName()))
            .findAny()
            .orElse(null);

        // Security Zones is added without children only when no config matches it.
        if (securityZones == null) {
            // ensure the Security Zones level exists
            securityZones = ReservedSecurityLevel.SecurityZones.withoutChildren();
            securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(securityLevelConfigs)
                .add(securityZones)
                .build();
        }

        return securityLevelConfigs;
    }

    static @NonNull ImmutableCollection<SecurityLevelConfig> mergeConfigs(
        @NonNull ImmutableCollection<SecurityLevelConfig> configA,
        @NonNull ImmutableCollection<SecurityLevelConfig> configB
    ) {
        // The set removes equal configs before SecurityLevelConfig.merge combines them.
        return SecurityLevelConfig.merge(
            ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(configA)
                .addAll(configB)
                .build()
                .toArray(SecurityLevelConfig[]::new)
        );
    }

    private SecurityLevelUtilities() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
