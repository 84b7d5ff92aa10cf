package com.garvozo.ignition.gateway.auth.saml.parsing;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;

/**
 * Parses a string, representing an XML SAML document, into a {@link Document}, throwing a
 * {@link SAMLDocumentParserException} on failure.
 */
@FunctionalInterface
public interface SAMLDocumentParser {
    /**
     * Implementations report every parse failure as SAMLDocumentParserException rather than
     * returning null.
     */
    @Nonnull
    Document parse(@Nonnull String xml) throws SAMLDocumentParserException;
}
