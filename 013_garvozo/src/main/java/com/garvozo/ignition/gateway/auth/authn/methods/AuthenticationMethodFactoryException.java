/*
 * Checked exception for factory failures, such as an unknown type id, with or without an
 * underlying cause.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

public class AuthenticationMethodFactoryException extends Exception {

    public AuthenticationMethodFactoryException(String message) {
        super(message);
    }

    public AuthenticationMethodFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
