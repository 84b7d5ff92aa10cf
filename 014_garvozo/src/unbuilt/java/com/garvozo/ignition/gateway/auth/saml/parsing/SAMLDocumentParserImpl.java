/*
 * Turns an XML string into a DOM Document through one injected DocumentBuilder, feeding it the
 * string's UTF-8 bytes and wrapping I/O and SAX errors in the parser exception.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SAMLDocumentParserImpl implements SAMLDocumentParser {

    private final DocumentBuilder documentBuilder;

    public SAMLDocumentParserImpl(@Nonnull DocumentBuilder documentBuilder) {
        this.documentBuilder = documentBuilder;
    }

    @Override
    @Nonnull
    public synchronized Document parse(@Nonnull String xml) throws SAMLDocumentParserException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            return documentBuilder.parse(bais);
        }
        catch (IOException | SAXException e) {
            throw new SAMLDocumentParserException("Unable to parse the SAML document", e);
        }
        finally {
            // Runs after success and failure alike, clearing builder state so the next call starts
            // fresh.
            documentBuilder.reset();
        }
    }
}
