/*
 * Checked exception for parse failures, offering the usual Exception constructor forms, including
 * the protected one that controls suppression and stack-trace writability.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

public class SAMLDocumentParserException extends Exception {
    public SAMLDocumentParserException() {}

    public SAMLDocumentParserException(String message) {
        super(message);
    }

    public SAMLDocumentParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public SAMLDocumentParserException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses can turn off suppression or the writable stack trace.
     */
    protected SAMLDocumentParserException(
        String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
