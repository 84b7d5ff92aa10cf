/*
 * Parses an XML string into a DOM Document with one shared DocumentBuilder and wraps any failure
 * in SAMLDocumentParserException.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class SAMLDocumentParserImpl implements SAMLDocumentParser {

    private final DocumentBuilder documentBuilder;

    public SAMLDocumentParserImpl(DocumentBuilder documentBuilder) {
        this.documentBuilder = Objects.requireNonNull(
            documentBuilder,
            "documentBuilder cannot be null"
        );
    }

    /**
     * Synchronized because the single DocumentBuilder cannot be used by two threads at once; the
     * reset in finally clears its state after success or failure.
     */
    @Override
    public synchronized Document parse(String xml) throws SAMLDocumentParserException {
        // A null xml fails while the stream is being opened and is caught below, so it also
        // becomes a SAMLDocumentParserException.
        try (
            final ByteArrayInputStream bais = new ByteArrayInputStream(
                xml.getBytes(StandardCharsets.UTF_8)
            );

        ) {
            return documentBuilder.parse(bais);

        } catch (Exception e) {
            throw new SAMLDocumentParserException("Unable to parse the SAML document", e);

        } finally {
            documentBuilder.reset();
        }
    }

}
