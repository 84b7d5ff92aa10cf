package com.garvozo.ignition.gateway.auth.idp;

/**
 * A specific {@link IdentityProviderException} that is thrown when an identity provider user
 * explicitly cancels an authentication request.
 */
public class IdentityProviderCancellationException extends IdentityProviderException {

    /**
     * Constructor.
     *
     * @param message the exception detail message
     */
    public IdentityProviderCancellationException(String message) {
        // Callers can catch this subtype separately to tell a user cancellation apart from a
        // failed login.
        super(message);
    }
}
