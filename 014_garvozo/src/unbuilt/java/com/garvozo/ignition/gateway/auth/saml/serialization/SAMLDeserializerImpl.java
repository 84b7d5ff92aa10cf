/*
 * Deserializer that unmarshals the parsed Document into an instance of a given class through a
 * supplied JAXB context.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParser;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Document;

public class SAMLDeserializerImpl<T> extends AbstractSAMLDeserializer<T> {

    private final JAXBContext jaxbContext;
    private final Class<T> clazz;

    public SAMLDeserializerImpl(
            @Nonnull
                    SAMLDocumentParser documentParser,
            @Nonnull
                    JAXBContext jaxbContext,
            @Nonnull
                    Class<T> clazz
    ) {
        super(documentParser);
        this.jaxbContext = jaxbContext;
        this.clazz = clazz;
    }

    @Nonnull
    @Override
    protected T fromDocument(
            @Nonnull
                    Document xmlDocument
    ) throws SAMLDeserializerException {

        Unmarshaller unmarshaller;
        try {
            // A fresh Unmarshaller is made on every call: a JAXBContext may be shared across
            // threads, but Unmarshaller instances are not thread-safe.
            unmarshaller = jaxbContext.createUnmarshaller();
        }
        catch (JAXBException e) {
            throw new SAMLDeserializerException("Unable to create unmarshaller", e);
        }

        try {
            // Unmarshalling with an explicit class binds the root element to clazz by declared
            // type and does not require the root element's name to match; getValue() unwraps the
            // resulting JAXBElement.
            return unmarshaller.unmarshal(xmlDocument, clazz).getValue();
        }
        catch (JAXBException e) {
            throw new SAMLDeserializerException("Unable to unmarshal the Document", e);
        }

    }

}
