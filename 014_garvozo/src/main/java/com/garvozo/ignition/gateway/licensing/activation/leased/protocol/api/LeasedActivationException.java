/*
 * A checked exception declared by the leased-activation API; each constructor forwards its
 * arguments unchanged to Exception.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api;

public class LeasedActivationException extends Exception {

    public LeasedActivationException() {
        super();
    }

    public LeasedActivationException(String message) {
        super(message);
    }

    public LeasedActivationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LeasedActivationException(Throwable cause) {
        super(cause);
    }

    /**
     * A false writableStackTrace leaves the stack trace unfilled; because it is protected, only
     * subclasses and this package can reach it.
     */
    protected LeasedActivationException(String message, Throwable cause, boolean enableSuppression,
                                        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
