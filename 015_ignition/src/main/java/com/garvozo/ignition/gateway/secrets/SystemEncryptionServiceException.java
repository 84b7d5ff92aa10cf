/*
 * Checked exception carrying a message and, when built inside this package, an underlying cause.
 */
package com.garvozo.ignition.gateway.secrets;

public class SystemEncryptionServiceException extends Exception {

    public SystemEncryptionServiceException(String message) {
        super(message);
    }

    /**
     * Package-private, so only code in this package can attach a cause.
     */
    SystemEncryptionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
