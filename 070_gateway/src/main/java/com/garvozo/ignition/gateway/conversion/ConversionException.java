package com.garvozo.ignition.gateway.conversion;

/**
 * Thrown when a legacy conversion file cannot be read or applied to the gateway.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, with its own stack trace.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConversionException(Throwable cause) {
        super(cause);
    }
}
