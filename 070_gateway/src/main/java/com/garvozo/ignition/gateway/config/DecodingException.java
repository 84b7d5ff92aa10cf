package com.garvozo.ignition.gateway.config;

/**
 * Thrown when a resource's stored form (its JSON or files) cannot be turned into its configuration
 * object.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Exception(Throwable) makes the message the cause's toString, or null when there is no cause.
     */
    public DecodingException(Throwable cause) {
        super(cause);
    }
}
