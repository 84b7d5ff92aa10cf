package com.garvozo.ignition.gateway.auth.oidc.client.service;

/**
 * Thrown if an error occurred while performing some type of
 * operation using the {@link OIDCClientService}.
 */
public class OIDCClientServiceException extends Exception {
    /**
     * Checked exception, so every caller of the service's token and user info methods must handle
     * or declare it.
     */
    public OIDCClientServiceException() {
        super();
    }

    public OIDCClientServiceException(String message) {
        super(message);
    }

    public OIDCClientServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OIDCClientServiceException(Throwable cause) {
        super(cause);
    }

    protected OIDCClientServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
