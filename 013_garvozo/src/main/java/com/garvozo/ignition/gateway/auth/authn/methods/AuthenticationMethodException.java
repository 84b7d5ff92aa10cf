/*
 * Checked exception for failures to turn JSON into a challenge.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

public class AuthenticationMethodException extends Exception {

    public AuthenticationMethodException(String message, Throwable cause) {
        super(message, cause);
    }
}
