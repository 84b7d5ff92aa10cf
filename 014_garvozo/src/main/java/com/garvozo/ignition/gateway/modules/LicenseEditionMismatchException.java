/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.garvozo.ignition.gateway.modules;

public class LicenseEditionMismatchException extends Exception {
    public LicenseEditionMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseEditionMismatchException(String message) {
        super(message);
    }
}
