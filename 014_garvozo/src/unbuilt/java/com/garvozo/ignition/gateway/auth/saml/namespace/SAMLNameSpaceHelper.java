package com.garvozo.ignition.gateway.auth.saml.namespace;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * SAML Namespace Utility class
 * Utility class for collecting and working with SAML Namespaces along with their respective JAXB class files.
 * Instances of this class are cached.
 *
 * Two methods are provided. One to return a collection schemas for all relevant SAML Namespaces and one to return a
 * collection of JAXB classes, again, for all relevant SAML Namespaces. Schemas are pulled from {@code /saml/schema}
 * as the read-only root of the classpath and are compiled into one collective schema. Both collections
 * (return values) are lazily instantiated, cached and returned by reference.
 *
 */
public class SAMLNameSpaceHelper {

    /**
     * Shared schema resolver resolving imported and included schemas.
     */
    private static final SAMLSchemaResourceResolver SAML_SCHEMA_RESOLVER = new SAMLSchemaResourceResolver();

    /**
     * Map of all instances of this class. Each instance's key is the enum set instance, passed into the private
     * constructor of this class.
     */
    private static Map<EnumSet<SAMLNameSpace>, SAMLNameSpaceHelper> CACHE = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns one of this class' cached instances, by it's given SAMLNameSpaces
     * @param first Any non-null SAML Name Space
     * @param others Optional, other non-null SAML Name Spaces
     * @return One of this class' cached instances
     */
    @Nonnull
    public static SAMLNameSpaceHelper getOrCreate(@Nonnull final SAMLNameSpace first,
                                                  @Nonnull final SAMLNameSpace... others) {
        // EnumSet.of(first, others) ignores order and duplicates, so (A, B) and (B, A, A) share
        // one instance. computeIfAbsent on the synchronized map builds each helper only once.
        return CACHE.computeIfAbsent(
            EnumSet.of(first, others),
            SAMLNameSpaceHelper::new
        );
    }

    /**
     * Constructs a new instance of {@code SAMLNameSpaceHelper} for the supplied SAMLNameSpaces.
     */
    private SAMLNameSpaceHelper(@Nonnull final EnumSet<SAMLNameSpace> samlNameSpaces) {
        this.samlNameSpaces = samlNameSpaces;
    }

    private final EnumSet<SAMLNameSpace> samlNameSpaces;

    /**
     * Separate locks let the schema and the JAXB context be built at the same time without
     * blocking each other.
     */
    private final Object jaxbContextLock = new Object();
    private final Object schemaLock = new Object();

    private JAXBContext jaxbContext;
    private Schema schema;

    /**
     * Lazily loads and returns the JAXB context for this class' set of SAML Name Spaces.
     *
     * @return The JAXB context
     * @throws JAXBException If the JAXB context cannot be initialized
     */
    @Nonnull
    public JAXBContext getJaxbContext() throws JAXBException {

        synchronized (jaxbContextLock) {
            // If initialisation fails, the field stays null and the next call retries.
            if (jaxbContext == null) {
                jaxbContext = JAXBContext.newInstance(
                    samlNameSpaces
                        .stream()
                        .map(SAMLNameSpace::getClazz)
                        .toArray(Class[]::new)
                );
            }
            return jaxbContext;
        }
    }

    /** Lazily loads, compiles and returns the schema for this set of SAML Name Spaces
     *
     * @return The compiled schema.
     */
    @Nonnull
    public Schema getSchema() throws SAXException {

        synchronized (schemaLock) {
            // If compilation throws, the field stays null and a later call retries.
            if (schema == null) {

                // Retrieve the SAML and Dependant Schemas from the Classpath as Sources
                Source[] sources = samlNameSpaces
                    .stream()
                    .map(SAMLNameSpace::getSchema)
                    .map(schemaXml -> schemaXml.getBytes(StandardCharsets.UTF_8))
                    .map(ByteArrayInputStream::new)
                    .map(StreamSource::new)
                    .toArray(Source[]::new);

                // create a SchemaFactory and set it's resource resolver
                final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // An empty string forbids every external protocol, so DTDs and imported schemas
                // can only come through the resource resolver set below.
                schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, StringUtils.EMPTY);
                schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, StringUtils.EMPTY);
                // Resolves imports and includes between the bundled schemas.
                schemaFactory.setResourceResolver(SAML_SCHEMA_RESOLVER);

                // compile the schema
                schema = schemaFactory.newSchema(sources);
            }
            return schema;
        }
    }

}
