/*
 * Checked exception for serialization failures, offering all of Exception's constructors; the
 * protected four-argument form lets subclasses turn off suppression or stack-trace capture.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

public class SAMLSerializerException extends Exception {

    public SAMLSerializerException() {
    }

    public SAMLSerializerException(String message) {
        super(message);
    }

    public SAMLSerializerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SAMLSerializerException(Throwable cause) {
        super(cause);
    }

    protected SAMLSerializerException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
