/*
 * Deserializes SAML XML in two steps: the injected SAMLDocumentParser turns the string into a DOM
 * Document, then a subclass's fromDocument maps that Document to T. The result keeps both the
 * Document and the object.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParser;

import java.util.Objects;

import org.w3c.dom.Document;

public abstract class AbstractSAMLDeserializer<T> implements SAMLDeserializer<T> {
    private final SAMLDocumentParser documentParser;

    /**
     * Package-private, so only subclasses in this package can be created; a null parser fails here
     * rather than on the first deserialize.
     */
    AbstractSAMLDeserializer(SAMLDocumentParser documentParser) {
        this.documentParser = Objects.requireNonNull(documentParser, "documentParser cannot be null");
    }

    protected abstract T fromDocument(Document document) throws SAMLDeserializerException;

    @Override
    public DeserializedObjectWrapper<T> deserialize(String xml) throws SAMLDeserializerException {
        Document document;
        try {
            document = this.documentParser.parse(xml);
        } catch (Exception e) {
            throw new SAMLDeserializerException("Unable to parse the Document", e);
        }
        T deserializedObject = this.fromDocument(document);
        return new DeserializedObjectWrapperImpl<>(document, deserializedObject);
    }

    private record DeserializedObjectWrapperImpl<T>(
        Document document, T deserializedObject
    ) implements SAMLDeserializer.DeserializedObjectWrapper<T> {
        /**
         * Both parts must be non-null, so a subclass returning null from fromDocument surfaces as
         * NullPointerException, not SAMLDeserializerException.
         */
        private DeserializedObjectWrapperImpl(Document document, T deserializedObject) {
            this.document = Objects.requireNonNull(document, "document cannot be null");
            this.deserializedObject = Objects.requireNonNull(deserializedObject, "deserializedObject cannot be null");
        }
    }

}
