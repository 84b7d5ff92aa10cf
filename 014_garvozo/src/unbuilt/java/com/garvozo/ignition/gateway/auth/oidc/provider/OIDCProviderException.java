/*
 * Checked exception the provider raises when an authorization code cannot be exchanged, an ID
 * token cannot be signed, or a token fails validation; every constructor just forwards to
 * Exception.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

public class OIDCProviderException extends Exception {
    public OIDCProviderException() {
    }

    public OIDCProviderException(String message) {
        super(message);
    }

    public OIDCProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public OIDCProviderException(Throwable cause) {
        super(cause);
    }

    protected OIDCProviderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
