/*
 * Checked exception for failures while setting up the system encryption service, and only this
 * package can construct it.
 */
package com.garvozo.ignition.gateway.secrets;

public class SystemEncryptionServiceFactoryException extends Exception {
    SystemEncryptionServiceFactoryException(String message) {
        super(message);
    }

    SystemEncryptionServiceFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
