package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.system.SystemManager;

/**
 * The gateway component for resource migration.
 */
public interface MigrationContext {

    /**
     * Returns the persistence session used to query items for migration.
     */
    PersistenceSession getPersistenceSession();

    /**
     * Returns the configuration manager.
     */
    ConfigurationManager getConfigurationManager();

    /**
     * Returns the gateway system manager.
     */
    SystemManager getSystemManager();

    /**
     * Returns the system encryption service.
     */
    SystemEncryptionService getSystemEncryptionService();

    /**
     * Provides a way for strategies to log info to the migration logs.
     */
    MigrationLog getLog();
}
