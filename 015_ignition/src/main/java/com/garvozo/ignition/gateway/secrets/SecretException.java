package com.garvozo.ignition.gateway.secrets;

/**
 * Thrown when the plaintext of a configured secret cannot be had: its provider does not exist, the
 * provider cannot read it, or its ciphertext cannot be decrypted.
 */
public class SecretException extends Exception {

    /**
     * Not related to SecretProviderException, so a handler for one does not catch the other.
     */
    public SecretException(String message) {
        super(message);
    }

    public SecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
