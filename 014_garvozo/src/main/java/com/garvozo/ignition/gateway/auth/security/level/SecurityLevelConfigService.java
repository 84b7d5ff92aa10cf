package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import javax.annotation.Nonnull;

/**
 * The Security Level Configuration Service manages the persistence of security levels.
 */
public interface SecurityLevelConfigService {

    /**
     * Retrieve the current persisted configuration of security levels.
     */
    @Nonnull
    ImmutableCollection<SecurityLevelConfig> get();

    /**
     * Update the persisted configuration of security levels.
     */
    void update(@Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs);

    /**
     * @return the event bus
     */
    @Nonnull
    EventBus getEventBus();

    /**
     * Marker event with no payload; subscribers must re-read the config through get().
     */
    class ConfigUpdateEvent {}
}
