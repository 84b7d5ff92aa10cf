/*
 * Checked exception with message and cause, declared by verifyConfigurationSetup.
 */
package com.garvozo.ignition.gateway.config;

public class ConfigurationSetupException extends Exception {
    public ConfigurationSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
