package com.garvozo.ignition.gateway.secrets;

/**
 * Models an exception that occurs while constructing a secret provider from an extension point.
 */
public class SecretProviderTypeException extends Exception {

    /**
     * Creates a new {@link SecretProviderTypeException} from the given {@code message}.
     *
     * @param message
     *     the error message
     */
    public SecretProviderTypeException(String message) {
        // Checked exception, so callers of createProvider must handle it.
        super(message);
    }

    /**
     * Creates a new {@link SecretProviderTypeException} from the given {@code message} and {@code cause}.
     *
     * @param message
     *     the error message
     * @param cause
     *     the root cause
     */
    public SecretProviderTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
