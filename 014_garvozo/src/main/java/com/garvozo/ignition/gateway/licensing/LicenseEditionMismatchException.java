/*
 * Checked exception that carries only a message and, optionally, an underlying cause.
 */
package com.garvozo.ignition.gateway.licensing;

public class LicenseEditionMismatchException extends Exception {
    public LicenseEditionMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseEditionMismatchException(String message) {
        super(message);
    }
}
