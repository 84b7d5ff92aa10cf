/*
 * Marshals objects to XML strings with a supplied JAXB context. It validates the output against a
 * given schema and asks for SAML-specific namespace prefixes where the JAXB implementation
 * supports them. A new Marshaller is made on each call, and each JAXB failure becomes a
 * SAMLSerializerException that carries the cause.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpacePrefixMapper;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.validation.Schema;

public class SAMLSerializerImpl implements SAMLSerializer {

    private final JAXBContext jaxbContext;
    private final Schema schema;

    public SAMLSerializerImpl(
            @Nonnull
                    JAXBContext jaxbContext,
            @Nonnull
                    Schema schema
    ) {
        this.jaxbContext = jaxbContext;
        this.schema = schema;
    }

    @Nonnull
    @Override
    public String serialize(
            @Nonnull
                    Object obj
    ) throws SAMLSerializerException {

        Marshaller marshaller;
        try {
            marshaller = jaxbContext.createMarshaller();
        }
        catch (JAXBException e) {
            throw new SAMLSerializerException("Unable to create marshaller", e);
        }

        // With a schema set, marshal validates the object, and a violation surfaces as the
        // JAXBException caught below.
        marshaller.setSchema(schema);

        try {
            // The reference JAXB implementation understands this key; other implementations reject
            // it with PropertyException, which is swallowed.
            marshaller.setProperty(
                    "com.sun.xml.bind.namespacePrefixMapper",
                    new SAMLNameSpacePrefixMapper()
            );
        } catch (PropertyException ignored) {
            // Property not supported by this marshaller; keep the default prefixes
        }

        StringWriter sw = new StringWriter();
        try {
            marshaller.marshal(obj, sw);
        }
        catch (JAXBException e) {
            throw new SAMLSerializerException("Unable to marshal the object", e);
        }

        return sw.toString();

    }

}
