/*
 * Base for deserializers: deserialize parses the XML string into a DOM Document with the injected
 * parser, passes it to the subclass's fromDocument, and returns the Document and the resulting
 * object together. A parser failure is rethrown as SAMLDeserializerException with the original
 * cause kept. Exceptions from fromDocument pass through unchanged.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParser;
import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParserException;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;

public abstract class AbstractSAMLDeserializer<T> implements SAMLDeserializer<T> {

    private final SAMLDocumentParser documentParser;

    /**
     * Package-private, so only deserializers in this package can extend it.
     */
    AbstractSAMLDeserializer(
            @Nonnull
                    SAMLDocumentParser documentParser
    ) {
        this.documentParser = documentParser;
    }

    @Nonnull
    protected abstract T fromDocument(
            @Nonnull
                    Document xmlDocument
    ) throws SAMLDeserializerException;

    @Nonnull
    @Override
    public DeserializedObjectWrapper<T> deserialize(
            @Nonnull
                    String xml
    ) throws SAMLDeserializerException {

        Document document;
        try {
            document = documentParser.parse(xml);
        }
        catch (SAMLDocumentParserException e) {
            throw new SAMLDeserializerException("Unable to parse the Document", e);
        }

        // Runs only after a successful parse; whatever fromDocument throws reaches the caller as
        // is.
        final T deserializedObject = fromDocument(document);

        // The parsed Document is returned next to the object, so callers keep the DOM the object
        // was read from.
        return new DeserializedObjectWrapperImpl<>(document, deserializedObject);

    }

    /**
     * Default implementation of the DeserializedObjectWrapper interface
     */
    private static class DeserializedObjectWrapperImpl<T> implements DeserializedObjectWrapper<T> {

        private final Document document;
        private final T deserializedObject;

        private DeserializedObjectWrapperImpl(
                @Nonnull
                        Document document,
                @Nonnull
                        T deserializedObject
        ) {
            this.document = document;
            this.deserializedObject = deserializedObject;
        }

        @Nonnull
        @Override
        public Document getDocument() {
            return document;
        }

        @Nonnull
        @Override
        public T getDeserializedObject() {
            return deserializedObject;
        }
    }

}
