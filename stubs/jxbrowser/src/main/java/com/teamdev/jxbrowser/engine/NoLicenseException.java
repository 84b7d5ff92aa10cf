// Stand-in for the engine's error for a missing licence key.
package com.teamdev.jxbrowser.engine;

/**
 * No licence key was given.
 */
public final class NoLicenseException extends LicenseException {
    public NoLicenseException() {
        super("No license key was found. Set the license key in the engine options.");
    }
}
