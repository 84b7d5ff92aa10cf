/*
 * Checked exception for serialization failures, with an optional underlying cause.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

public class SAMLSerializerException extends Exception {

    public SAMLSerializerException(String message) {
        super(message);
    }

    public SAMLSerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
