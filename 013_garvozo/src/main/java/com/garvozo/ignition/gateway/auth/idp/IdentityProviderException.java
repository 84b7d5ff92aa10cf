package com.garvozo.ignition.gateway.auth.idp;

/**
 * Checked failure of an identity provider while creating a login or logout request or parsing its
 * response.
 */
public class IdentityProviderException extends Exception {

    public IdentityProviderException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it stays in the stack trace.
     */
    public IdentityProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
