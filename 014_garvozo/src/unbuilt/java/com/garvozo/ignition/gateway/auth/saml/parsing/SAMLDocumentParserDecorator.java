/*
 * Forwards parsing to a wrapped parser; subclasses call super.parse first, then inspect or change
 * the returned Document.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;

public abstract class SAMLDocumentParserDecorator implements SAMLDocumentParser {
    private final SAMLDocumentParser delegate;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    SAMLDocumentParserDecorator(@Nonnull SAMLDocumentParser delegate) {
        this.delegate = delegate;
    }

    @Nonnull
    @Override
    public Document parse(@Nonnull String xml) throws SAMLDocumentParserException {
        return delegate.parse(xml);
    }
}
