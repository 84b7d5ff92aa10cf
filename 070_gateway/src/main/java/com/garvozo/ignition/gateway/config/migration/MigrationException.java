package com.garvozo.ignition.gateway.config.migration;

/**
 * Thrown by an {@link IdbMigrationStrategy} when the legacy internal database records it migrates
 * cannot be read or converted.
 */
public class MigrationException extends Exception {

    public MigrationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying read or conversion failure as the cause, so its stack trace is reported
     * too.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationException(Throwable cause) {
        super(cause);
    }
}
