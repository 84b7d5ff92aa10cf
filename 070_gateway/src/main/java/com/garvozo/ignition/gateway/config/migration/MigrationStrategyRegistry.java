package com.garvozo.ignition.gateway.config.migration;

/**
 * Defines a registry that facilitates the registration of {@link IdbMigrationStrategy}
 * instances.
 */
public interface MigrationStrategyRegistry {

    /**
     * Registers a migration strategy with the registry.
     *
     * @param strategy the migration strategy to register
     */
    void register(IdbMigrationStrategy strategy);
}
