package com.garvozo.ignition.gateway.secrets;

/**
 * An exception indicating the requested secret does not exist in its provider.
 */
public class SecretNotFoundException extends SecretProviderException {

    public SecretNotFoundException(String message) {
        // A narrower SecretProviderException, so handlers for the parent type also catch it.
        super(message);
    }

    /**
     * Not a SecretException, so handlers for that type do not catch it.
     */
    public SecretNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
