package com.garvozo.ignition.gateway.config.migration;

/**
 * Provides a way for migration strategies to log to the migration logs.
 */
public interface MigrationLog {

    /**
     * Logs a migration strategy message.
     *
     * @param message the message
     */
    void strategyMessage(String message);

    /**
     * Logs a migration strategy error.
     *
     * @param message the message
     * @param t       the exception that was thrown
     */
    void strategyError(String message, Throwable t);

    /**
     * Logs a migration strategy error without a throwable.
     *
     * @param message the message
     */
    default void strategyError(String message) {
        // Passes a null throwable, so implementations of the two-argument method must accept null
        // for it.
        strategyError(message, null);
    }
}
