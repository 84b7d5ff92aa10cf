/*
 * Checked failure thrown by the parser chain, with an optional underlying cause.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

public class SAMLDocumentParserException extends Exception {

    public SAMLDocumentParserException(String message) {
        super(message);
    }

    public SAMLDocumentParserException(String message, Throwable cause) {
        super(message, cause);
    }

}
