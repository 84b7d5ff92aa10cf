// Stand-in for the engine's licence error.
package com.teamdev.jxbrowser.engine;

/**
 * The engine's licence key is missing or invalid.
 */
public abstract class LicenseException extends RuntimeException {
    protected LicenseException(String message) {
        super(message);
    }
}
