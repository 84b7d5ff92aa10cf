/*
 * Checked exception for IdP adapter failures that also records whether the failure was a
 * cancellation. Each constructor except the (message, cause, cancelled) one fixes cancelled to
 * false, so isCancelled is true only when that constructor was called with true.
 */
package com.garvozo.ignition.gateway.auth.idp;

/**
 * Exception raised by an IDP adapter.
 */
public class IdpAdapterException extends Exception {

    /**
     * Final, so the flag is fixed once the exception is built.
     */
    private final boolean cancelled;

    public IdpAdapterException() {
        cancelled = false;
    }

    public IdpAdapterException(String message) {
        super(message);
        cancelled = false;
    }

    public IdpAdapterException(String message, Throwable cause) {
        super(message, cause);
        cancelled = false;
    }

    public IdpAdapterException(Throwable cause) {
        super(cause);
        cancelled = false;
    }

    /**
     * Protected so only subclasses can switch off suppression or stack-trace capture.
     */
    protected IdpAdapterException(String message,
                                  Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {

        super(message, cause, enableSuppression, writableStackTrace);
        cancelled = false;
    }

    public IdpAdapterException(String message, Throwable cause, boolean cancelled) {
        super(message, cause);
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
