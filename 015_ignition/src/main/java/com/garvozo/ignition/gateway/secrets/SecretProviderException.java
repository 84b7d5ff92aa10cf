package com.garvozo.ignition.gateway.secrets;

/**
 * Thrown by a secret provider, or a lookup of one, when secrets cannot be listed or read.
 */
public class SecretProviderException extends Exception {

    /**
     * Extends Exception directly, so it is checked and unrelated to SecretException.
     */
    public SecretProviderException(String message) {
        super(message);
    }

    public SecretProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
