/*
 * Checked exception thrown by the OIDC provider, optionally wrapping an underlying cause such as a
 * signing failure.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

public class OIDCProviderException extends Exception {
    public OIDCProviderException(String message) {
        super(message);
    }

    public OIDCProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
