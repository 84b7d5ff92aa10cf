/*
 * Checked exception for SAML deserialization failures; only classes in this package can attach a
 * cause.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

public class SAMLDeserializerException extends Exception {

    public SAMLDeserializerException(String message) {
        super(message);
    }

    SAMLDeserializerException(String message, Throwable cause) {
        super(message, cause);
    }


}
