/*
 * Builds and memoizes, for each combination of namespaces, the JAXB context and the compiled XML
 * Schema that cover those namespaces together. getOrCreate hands out one shared instance per set,
 * and each instance creates its context and schema on first request and then reuses them.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class SAMLNameSpaceHelper {

    private static final SAMLSchemaResourceResolver SAML_SCHEMA_RESOLVER = new SAMLSchemaResourceResolver();

    private static final Map<EnumSet<SAMLNameSpace>, SAMLNameSpaceHelper> CACHE = new ConcurrentHashMap<>();

    public static SAMLNameSpaceHelper getOrCreate(SAMLNameSpace first, SAMLNameSpace... others) {
        // EnumSet equality ignores argument order and repeats, so getOrCreate(ASSERTION, PROTOCOL)
        // and getOrCreate(PROTOCOL, ASSERTION, ASSERTION) return the same helper.
        return CACHE.computeIfAbsent(EnumSet.of(first, others), SAMLNameSpaceHelper::new);
    }


    private final AtomicReference<JAXBContext> jaxbContext = new AtomicReference<>();

    private final AtomicReference<Schema> schema = new AtomicReference<>();

    private final EnumSet<SAMLNameSpace> samlNameSpaces;


    private SAMLNameSpaceHelper(EnumSet<SAMLNameSpace> samlNameSpaces) {
        this.samlNameSpaces = Objects.requireNonNull(samlNameSpaces, "samlNameSpaces cannot be null");
    }


    public JAXBContext getJaxbContext() throws JAXBException {
        final JAXBContext oldJaxbContext = this.jaxbContext.get();
        if (oldJaxbContext != null) {
            return oldJaxbContext;
        }

        // Binds the object factory class of each namespace in enum declaration order.
        final Class<?>[] classesToBeBound = samlNameSpaces.stream().map(SAMLNameSpace::getClazz).toArray(Class[]::new);

        final JAXBContext newJaxbContext = JAXBContext.newInstance(classesToBeBound);

        // Two threads may both build a context; compareAndExchange returns null only for the one
        // that stored its value, and the other discards its own and returns the stored one, so
        // callers share one context.
        final JAXBContext currentJaxbContext = this.jaxbContext.compareAndExchange(null, newJaxbContext);

        return currentJaxbContext == null ? newJaxbContext : currentJaxbContext;
    }

    public Schema getSchema() throws SAXException {
        final Schema oldSchema = this.schema.get();
        if (oldSchema != null) {
            return oldSchema;
        }

        // Each schema string is supplied as an in-memory stream, so the resulting sources carry no
        // system id.
        final Source[] sources = samlNameSpaces.stream()
            .map(SAMLNameSpace::getSchema)
            .map(schemaText -> schemaText.getBytes(StandardCharsets.UTF_8))
            .map(ByteArrayInputStream::new)
            .map(StreamSource::new)
            .toArray(Source[]::new);

        final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // An empty value allows no protocol for external DTD or schema access, and lookups for
        // referenced schemas go to the resource resolver instead.
        schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        schemaFactory.setResourceResolver(SAML_SCHEMA_RESOLVER);

        final Schema newSchema = schemaFactory.newSchema(sources);

        final Schema currentSchema = this.schema.compareAndExchange(null, newSchema);

        return currentSchema == null ? newSchema : currentSchema;
    }

}
