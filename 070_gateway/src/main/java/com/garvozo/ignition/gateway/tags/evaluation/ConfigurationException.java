package com.garvozo.ignition.gateway.tags.evaluation;

/**
 * Thrown by a {@link TagActorFactory} when the configuration properties of a tag cannot be used to
 * create its actor.
 */
public class ConfigurationException extends Exception {

    /**
     * Checked, so creating a tag's actor must handle unusable configuration.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
