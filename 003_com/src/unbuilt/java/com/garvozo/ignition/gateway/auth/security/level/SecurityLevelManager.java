package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import javax.annotation.Nonnull;

/**
 * Holds the configured security levels and publishes change notifications on its event bus.
 */
public interface SecurityLevelManager {
    @Nonnull ImmutableCollection<SecurityLevelConfig> getSecurityLevelsConfig();

    @Nonnull
    void updateSecurityLevelsConfig(@Nonnull ImmutableCollection<SecurityLevelConfig> config);

    @Nonnull EventBus getEventBus();

    /**
     * Marker event type; it carries no data.
     */
    class ChangeEvent {}
}
