/*
 * Base for parser decorators: parse forwards to the wrapped parser, and subclasses call
 * super.parse first and then check or alter the result, so the wrapping order sets the processing
 * order.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import java.util.Objects;

import org.w3c.dom.Document;

public abstract class SAMLDocumentParserDecorator implements SAMLDocumentParser {

    private final SAMLDocumentParser delegate;

    SAMLDocumentParserDecorator(SAMLDocumentParser delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
    }

    @Override
    public Document parse(String xml) throws SAMLDocumentParserException {
        return delegate.parse(xml);
    }

}
