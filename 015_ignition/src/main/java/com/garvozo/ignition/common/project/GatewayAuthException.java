package com.garvozo.ignition.common.project;

/**
 * Thrown when the caller is not authorized for a project operation on the gateway, such as saving
 * or creating a project.
 */
public class GatewayAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause.
     */
    public GatewayAuthException(String message) {
        super(message);
    }
}
