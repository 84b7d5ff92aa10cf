/*
 * Checked exception a method type throws when it cannot create a method, optionally carrying the
 * cause.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

public class AuthenticationMethodTypeException extends Exception {

    public AuthenticationMethodTypeException(String message) {
        super(message);
    }

    public AuthenticationMethodTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
