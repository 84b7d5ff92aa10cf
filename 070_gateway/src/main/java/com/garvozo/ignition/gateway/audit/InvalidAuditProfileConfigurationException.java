/*
 * Unchecked exception for an audit profile whose configuration is invalid.
 */
package com.garvozo.ignition.gateway.audit;

public class InvalidAuditProfileConfigurationException extends RuntimeException {
    public InvalidAuditProfileConfigurationException(String message) {
        super(message);
    }
}
