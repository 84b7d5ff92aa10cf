/*
 * Serializes JAXB-bound objects to an XML string. A fresh Marshaller is configured on each call
 * with the stored schema and a SAML namespace prefix mapper, then writes into an in-memory writer.
 * Failures to create the marshaller or to marshal are rethrown as SAMLSerializerException.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpacePrefixMapper;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.PropertyException;

import java.io.StringWriter;
import java.util.Objects;

import javax.xml.validation.Schema;

public class SAMLSerializerImpl implements SAMLSerializer {
    private final JAXBContext jaxbContext;
    private final Schema schema;

    public SAMLSerializerImpl(JAXBContext jaxbContext, Schema schema) {
        this.jaxbContext = Objects.requireNonNull(jaxbContext, "jaxbContext cannot be null");
        this.schema = Objects.requireNonNull(schema, "schema cannot be null");
    }

    @Override
    public String serialize(Object object) throws SAMLSerializerException {
        Marshaller marshaller;
        try {
            // Marshallers are not thread-safe in JAXB, so one is made per call while the context
            // is shared.
            marshaller = this.jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            throw new SAMLSerializerException("Unable to create marshaller", e);
        }
        // With a schema set, marshalling validates the output, and an object that breaks the
        // schema fails as a JAXBException below.
        marshaller.setSchema(this.schema);
        try {
            // This property name is specific to the Glassfish JAXB implementation.
            marshaller.setProperty(
                "org.glassfish.jaxb.namespacePrefixMapper",
                new SAMLNameSpacePrefixMapper()
            );
        } catch (PropertyException ignored) {
            // prefix mapping is optional; marshal with default prefixes if unsupported
        }
        StringWriter sw = new StringWriter();
        try {
            marshaller.marshal(object, sw);
        } catch (JAXBException e) {
            throw new SAMLSerializerException("Unable to marshal the object", e);
        }
        // The result is the XML text only; no byte encoding is applied here.
        return sw.toString();
    }
}
