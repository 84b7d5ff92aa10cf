// Stand-in for the engine's error for an invalid licence key.
package com.teamdev.jxbrowser.engine;

/**
 * The licence key is not valid for this engine.
 */
public final class InvalidLicenseException extends LicenseException {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
