/*
 * Checked exception with a fixed "Password is expired." message.
 */
package com.garvozo.ignition.gateway.user;

public class PasswordExpiredException extends Exception {
    public PasswordExpiredException() {
        super("Password is expired.");
    }
}
