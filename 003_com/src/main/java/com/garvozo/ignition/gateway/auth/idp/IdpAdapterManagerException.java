/*
 * Defines the checked exception that IdpAdapterManager methods throw when a config cannot be
 * added, updated or removed, or a request URI cannot be built.
 */
package com.garvozo.ignition.gateway.auth.idp;

/**
 * The root {@link Exception} type for IdP Adapter Manager exceptions.
 */
public class IdpAdapterManagerException extends Exception {
    public IdpAdapterManagerException() {
    }

    public IdpAdapterManagerException(String message) {
        super(message);
    }

    public IdpAdapterManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdpAdapterManagerException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected so that only subclasses can turn off suppression or stack trace capture.
     */
    protected IdpAdapterManagerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
