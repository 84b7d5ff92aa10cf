/*
 * Implements fromDocument with JAXB, unmarshalling the already-parsed Document into the configured
 * class.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParser;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.util.Objects;

import org.w3c.dom.Document;

public class SAMLDeserializerImpl<T> extends AbstractSAMLDeserializer<T> {
    private final JAXBContext jaxbContext;
    private final Class<T> clazz;

    /**
     * The JAXBContext must be able to bind clazz.
     */
    public SAMLDeserializerImpl(SAMLDocumentParser documentParser, JAXBContext jaxbContext, Class<T> clazz) {
        super(documentParser);
        this.jaxbContext = Objects.requireNonNull(jaxbContext, "jaxbContext cannot be null");
        this.clazz = Objects.requireNonNull(clazz, "clazz cannot be null");
    }

    @Override
    protected T fromDocument(Document document) throws SAMLDeserializerException {
        Unmarshaller unmarshaller;
        try {
            // A new Unmarshaller is created per call because JAXB Unmarshallers are not
            // thread-safe, while the shared JAXBContext is.
            unmarshaller = this.jaxbContext.createUnmarshaller();
        } catch (Exception e) {
            throw new SAMLDeserializerException("Unable to create unmarshaller", e);
        }
        try {
            // Unmarshalling with a declared type binds the root element to clazz regardless of its
            // element name; getValue() unwraps the JAXBElement result.
            return unmarshaller.unmarshal(document, this.clazz).getValue();
        } catch (Exception e) {
            throw new SAMLDeserializerException("Unable to unmarshal the Document", e);
        }
    }

}
