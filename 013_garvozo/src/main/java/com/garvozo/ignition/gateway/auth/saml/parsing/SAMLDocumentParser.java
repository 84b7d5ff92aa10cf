package com.garvozo.ignition.gateway.auth.saml.parsing;

import org.w3c.dom.Document;

/**
 * Parses a SAML document into a DOM {@link Document}. Implementations may change the document (for example by
 * tagging ID attributes).
 */
@FunctionalInterface
public interface SAMLDocumentParser {

    Document parse(String xml) throws SAMLDocumentParserException;

}
