/*
 * Checked exception for a notification profile that cannot be found, naming that profile in its
 * message.
 */
package com.garvozo.ignition.alarming.common;

public class ProfileNotFoundException extends Exception {
    public ProfileNotFoundException(String profileName) {
        super("No notification profile '%s' found.".formatted(profileName));
    }
}
