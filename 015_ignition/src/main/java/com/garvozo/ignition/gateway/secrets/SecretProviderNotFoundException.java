package com.garvozo.ignition.gateway.secrets;

/**
 * An exception indicating the requested secret provider does not exist.
 */
public class SecretProviderNotFoundException extends SecretProviderException {

    public SecretProviderNotFoundException(String message) {
        // This is a narrower SecretProviderException, so existing handlers for the parent type
        // also catch it.
        super(message);
    }

    public SecretProviderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
