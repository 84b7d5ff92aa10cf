/*
 * Checked exception for this package's SAML response factories; only classes in the same package
 * can attach a cause.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

public class SAMLHttpResponseFactoryException extends Exception {
    public SAMLHttpResponseFactoryException(String message) {
        super(message);
    }

    SAMLHttpResponseFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
