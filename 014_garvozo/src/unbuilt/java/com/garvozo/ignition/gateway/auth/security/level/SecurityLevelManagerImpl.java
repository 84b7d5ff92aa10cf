/*
 * Builds the security level tree that clients see by merging the persisted configuration with the
 * live list of security zones, and relays storage changes to its own listeners. On startup it
 * subscribes to the config service's event bus, and each ConfigUpdateEvent it receives is reposted
 * as a ChangeEvent on the manager's separate bus. Reads always rebuild the top-level SecurityZones
 * subtree from SecurityZoneManager and guarantee an Authenticated node holding a Roles node.
 * Writes drop top-level SecurityZones entries before persisting, so that subtree always reflects
 * the zone manager at read time.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class SecurityLevelManagerImpl extends AbstractLifecycle implements SecurityLevelManager {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SecurityLevelManager");

    /**
     * Outgoing bus for ChangeEvent, distinct from configService's bus, which only carries storage
     * notifications inward.
     */
    private final EventBus eventBus;
    private final SecurityLevelConfigService configService;
    private final SecurityZoneManager securityZoneManager;

    public SecurityLevelManagerImpl(@Nonnull EventBus eventBus,
                                    @Nonnull SecurityLevelConfigService configService,
                                    @Nonnull SecurityZoneManager securityZoneManager) {
        this.eventBus = eventBus;
        this.configService = configService;
        this.securityZoneManager = securityZoneManager;
    }

    @Override
    protected void onStartup() {
        LOG.debug("Starting up...");
        long t0 = System.nanoTime();
        // Registration makes Guava deliver each ConfigUpdateEvent to onConfigUpdate until
        // shutdown.
        configService.getEventBus().register(this);
        LOG.infof("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onShutdown() {
        LOG.debug("Shutting down...");
        long t0 = System.nanoTime();
        // Guava's unregister throws IllegalArgumentException for an object that was never
        // registered, for example on shutdown after a failed startup; that case is logged rather
        // than aborting shutdown.
        try {
            configService.getEventBus().unregister(this);
        }
        catch (IllegalArgumentException e) {
            LOG.warn("Unable to unregister from the Security Level Config service event bus on shutdown", e);
        }
        LOG.infof("Shut down in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    ///// Config update event handling /////

    @Subscribe
    private void onConfigUpdate(@Nonnull final SecurityLevelConfigService.ConfigUpdateEvent event) {
        LOG.trace("Got security level config change event from the persistence layer");
        // The event carries no data; listeners call getSecurityLevelsConfig() to read the merged
        // state.
        eventBus.post(new ChangeEvent());
    }

    ///// security level config get *and update*, specifically about getting/setting the gateway Security Zones Security Level tree node /////

    /**
     * Queries and constructs the security level configs from persisted settings and the
     * current security zones names.
     */
    @Override
    @Nonnull
    public ImmutableCollection<SecurityLevelConfig> getSecurityLevelsConfig() {
        // get the Security Zones sub-tree using the current security zones names provided by the Security Zones Manager
        SecurityLevelConfig securityZones = ReservedSecurityLevel.SecurityZones
            .withChildren(securityZoneManager.getZones().toArray(String[]::new));

        // Get the persisted, *not* Security Zone security level config, and *then* add in the Security Zone sub-tree
        // as provided by the Security Zones Manager.
        ImmutableCollection<SecurityLevelConfig> securityLevelConfigs = configService.get()
            .stream()
            .filter(config -> !ReservedSecurityLevel.SecurityZones.matches(config.getName()))
            .collect(
                ImmutableSet::builder,
                ImmutableSet.Builder::add,
                (builder1, builder2) -> ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(builder1.build())
                    .addAll(builder2.build()))
            .add(securityZones)
            .build();

        // Picks an Authenticated entry by name if one is present. Three cases follow: none,
        // present without Roles, and present with Roles.
        SecurityLevelConfig authenticated = securityLevelConfigs.stream()
            .filter(config -> ReservedSecurityLevel.Authenticated.matches(config.getName()))
            .findAny()
            .orElse(null);
        // No Authenticated node: add one whose only child is an empty Roles node, appended after
        // the other entries.
        if (authenticated == null) {
            SecurityLevelConfig roles = ReservedSecurityLevel.Roles.withChildren(new String[0]);
            authenticated = ReservedSecurityLevel.Authenticated.withChildren(roles);
            securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(securityLevelConfigs)
                .add(authenticated)
                .build();
        }
        else {
            ImmutableCollection<SecurityLevelConfig> authenticatedChildren = authenticated.getChildren();
            SecurityLevelConfig roles = authenticatedChildren.stream()
                .filter(config -> ReservedSecurityLevel.Roles.matches(config.getName()))
                .findAny()
                .orElse(null);

            // Authenticated exists but lacks Roles: append an empty Roles node to its existing
            // children and replace the old Authenticated entry, which moves it to the end of the
            // set.
            if (roles == null) {
                roles = ReservedSecurityLevel.Roles.withChildren(new String[0]);
                authenticatedChildren = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(authenticatedChildren)
                    .add(roles)
                    .build();
                authenticated = ReservedSecurityLevel.Authenticated.withChildren(authenticatedChildren.toArray(SecurityLevelConfig[]::new));
                securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(securityLevelConfigs.stream()
                        .filter(config -> !ReservedSecurityLevel.Authenticated.matches(config.getName()))
                        .collect(ImmutableSet.toImmutableSet()))
                    .add(authenticated)
                    .build();
            }
            else {
                // Both exist: every role keeps its name and description, but its children are
                // replaced by the current SecurityZones subtree. Example: persisted
                // [Authenticated{Roles{Admin{X}}}, Public] with zones Z1 and Z2 gives
                // [Authenticated{Roles{Admin{SecurityZones{Z1,Z2}}}}, Public,
                // SecurityZones{Z1,Z2}].
                ImmutableCollection<SecurityLevelConfig> rolesChildren = roles.getChildren();
                ImmutableSet.Builder<SecurityLevelConfig> rolesChildrenBuilder = ImmutableSet.builder();
                for (SecurityLevelConfig rolesChild : rolesChildren) {
                    // Rebuild each existing role with the current Security Zones sub-tree as its only child
                    rolesChild = new SecurityLevelConfig(
                        rolesChild.getName(),
                        rolesChild.getDescription(),
                        ImmutableSet.of(securityZones));
                    rolesChildrenBuilder.add(rolesChild);
                }
                rolesChildren = rolesChildrenBuilder.build();
                roles = ReservedSecurityLevel.Roles.withChildren(rolesChildren.toArray(SecurityLevelConfig[]::new));
                // The old Roles node is removed and the rebuilt one appended, so Roles ends up
                // last among Authenticated's children.
                authenticatedChildren = authenticatedChildren.stream()
                    .filter(config -> !ReservedSecurityLevel.Roles.matches(config.getName()))
                    .collect(ImmutableSet.toImmutableSet());
                authenticatedChildren = ImmutableSet.<SecurityLevelConfig>builder()
                    .addAll(authenticatedChildren)
                    .add(roles)
                    .build();
                authenticated = ReservedSecurityLevel.Authenticated.withChildren(authenticatedChildren.toArray(SecurityLevelConfig[]::new));
                // In this branch the rebuilt Authenticated entry is placed first, since
                // ImmutableSet keeps insertion order; the other two branches append it last.
                securityLevelConfigs = securityLevelConfigs.stream()
                    .filter(config -> !ReservedSecurityLevel.Authenticated.matches(config.getName()))
                    .collect(ImmutableSet.toImmutableSet());
                securityLevelConfigs = ImmutableSet.<SecurityLevelConfig>builder()
                    .add(authenticated)
                    .addAll(securityLevelConfigs)
                    .build();
            }
        }
        return securityLevelConfigs;
    }

    @Override
    public void updateSecurityLevelsConfig(@Nonnull ImmutableCollection<SecurityLevelConfig> updatedSecLvlsConfig) {
        // Only top-level entries named SecurityZones are dropped, because that subtree is rebuilt
        // from SecurityZoneManager on every read. The config service saves the rest and notifies
        // the persistence layer of the change.
        configService.update(updatedSecLvlsConfig.stream()
            .filter(config -> !ReservedSecurityLevel.SecurityZones.matches(config.getName()))
            .collect(ImmutableSet.toImmutableSet()));
    }

    ///// Miscellaneous /////

    @Nonnull
    public EventBus getEventBus() {
        // Subscribers here receive a ChangeEvent whenever the stored configuration changes.
        return eventBus;
    }
}
