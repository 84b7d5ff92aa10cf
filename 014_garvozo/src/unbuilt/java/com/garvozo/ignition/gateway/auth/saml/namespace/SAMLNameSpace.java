/*
 * Lists the SAML-related XML namespaces, tying each one to a JAXB ObjectFactory class, its
 * namespace URI, a schema file name and one or more prefixes. Static lookup maps built from all
 * the constants resolve a URI or any prefix back to its constant, and throw
 * IllegalArgumentException when nothing matches. Schema text is read from the classpath only the
 * first time getSchema() is called for a constant, then kept in a shared cache.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import com.google.common.base.Functions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Enumeration of the relevant SAML Namespaces along with the mapped JAXB classes
 */
public enum SAMLNameSpace {

    /**
     * SAML 2.0 authentication context namespace.
     */
    AUTHN_CONTEXT(
        com.garvozo.ignition.gateway.auth.saml.ac.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:ac",
        "saml-schema-authn-context-2.0",
        "ac"
    ),

    /**
     * SAML 2.0 core assertions namespace.
     */
    ASSERTION(
        com.garvozo.ignition.gateway.auth.saml.assertion.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:assertion",
        "saml-schema-assertion-2.0",
        "saml",
        "saml2"
    ),

    /**
     * SAML 2.0 metadata namespace.
     */
    METADATA(
        com.garvozo.ignition.gateway.auth.saml.metadata.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:metadata",
        "saml-schema-metadata-2.0",
        "md"
    ),

    /**
     * SAML 2.0 core protocols namespace.
     */
    PROTOCOL(
        com.garvozo.ignition.gateway.auth.saml.protocol.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:protocol",
        "saml-schema-protocol-2.0",
        "samlp",
        "samlp2",
        "saml2p"
    ),

    /**
     * XML-Signature Schema namespace.
     */
    XML_SIG(
        com.garvozo.ignition.gateway.auth.saml.xmldsig.ObjectFactory.class,
        "http://www.w3.org/2000/09/xmldsig#",
        "xmldsig-core-schema",
        "ds",
        "dsig"
    ),

    /**
     * XML Encryption Syntax and Processing namespace.
     */
    XML_ENC(
        com.garvozo.ignition.gateway.auth.saml.xmlenc.ObjectFactory.class,
        "http://www.w3.org/2001/04/xmlenc#",
        "xenc-schema",
        "xenc"
    ),

    /**
     * WS-Federation namespace
     */
    WS_FED(
        com.garvozo.ignition.gateway.auth.wsfed.wsfederation.ObjectFactory.class,
        "http://docs.oasis-open.org/wsfed/federation/200706",
        "ws-fed-federation",
        "fed"
    );

    /**
     * map SAML Namespaces to their respective mappings
     */
    private final static ImmutableMap<String, SAMLNameSpace> NAMESPACE_MAP = Arrays
        .stream(SAMLNameSpace.values())
        .collect(ImmutableMap.toImmutableMap(
            SAMLNameSpace::getNameSpace,
            Functions.identity()
        ));

    /**
     * Map SAML prefixes to their respective mappings
     */
    private final static ImmutableMap<String, SAMLNameSpace> PREFIX_MAP = Arrays
        .stream(SAMLNameSpace.values())
        .flatMap(samlNameSpace -> Stream
            .concat(Stream.of(samlNameSpace.prefix), samlNameSpace.getAdditionalPrefixes().stream())
            .map(pfx -> Pair.of(pfx, samlNameSpace))
        ).collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));

    /**
     * LoadingCache for SAML Schemas. Schema files are read by the class' classloader and reference the classpath,
     * typically {@code /saml/schema/*.xsd}. Contents are cached as UTF-8 encoded {@code String}s
     *
     * Note: Limited to 7, indefinitely, the number of SAML Namespace Enumerations with a 1-to-1 relationship to schemas
     */
    private final static LoadingCache<SAMLNameSpace, String> SCHEMA_CACHE = CacheBuilder.newBuilder()
        .build(new SAMLSchemaCacheLoader());

    /**
     * The JAXB ObjectFactory class for this namespace; SAMLNameSpaceHelper passes these to
     * JAXBContext.newInstance.
     */
    private final Class clazz;
    private final String ns;
    /**
     * The base file name of the schema; the loader turns METADATA's value into
     * /saml/schema/saml-schema-metadata-2.0.xsd.
     */
    private final String schema;
    private final String prefix;
    private final ImmutableList<String> additionalPrefixes;

    /**
     * Java runs this for every constant before the static maps are initialised, which is why those
     * maps can stream values() and see all seven constants.
     */
    SAMLNameSpace(@Nonnull final Class clazz,
                  @Nonnull final String ns,
                  @Nonnull final String schema,
                  @Nonnull final String prefix,
                  @Nonnull final String... additionalPrefixes) {
        this.clazz = clazz;
        this.ns = ns;
        this.schema = schema;
        this.prefix = prefix;
        // An additional prefix equal to the primary one is dropped so it is not mapped twice; for
        // example, PROTOCOL keeps samlp2 and saml2p alongside samlp.
        this.additionalPrefixes = Arrays
            .stream(additionalPrefixes)
            .filter(Predicate.isEqual(prefix).negate())
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * Returns the JAXB class for this SAML Namespace
     *
     * @return The JAXB class
     */
    @Nonnull
    public Class getClazz() {
        return this.clazz;
    }

    @Nonnull
    public String getNameSpace() {
        return this.ns;
    }

    @Nonnull
    public String getSchema() {
        // The first call for each constant runs SAMLSchemaCacheLoader.load, and later calls return
        // the cached string. getUnchecked wraps an IOException from the load in an unchecked
        // exception, so callers handle no checked exception.
        return SCHEMA_CACHE.getUnchecked(this);
    }

    @Nonnull
    public String getPrefix() {
        return this.prefix;
    }

    @Nonnull
    public ImmutableList<String> getAdditionalPrefixes() {
        return this.additionalPrefixes;
    }

    @Nonnull
    public static SAMLNameSpace parseByNameSpace(@Nonnull final String nameSpace) {
        // Matches the exact full URI, so "urn:oasis:names:tc:SAML:2.0:metadata" gives METADATA; an
        // unknown URI throws instead of returning null.
        final SAMLNameSpace samlNameSpace = NAMESPACE_MAP.get(nameSpace);
        if (samlNameSpace == null) throw new IllegalArgumentException(String.format("No SAML Namespace for namespace %s", nameSpace));
        return samlNameSpace;
    }

    @Nonnull
    public static SAMLNameSpace parseByPrefix(@Nonnull final String prefix) {
        // Primary and additional prefixes all map here, so both "saml" and "saml2" give ASSERTION;
        // an unknown prefix throws.
        final SAMLNameSpace samlNameSpace = PREFIX_MAP.get(prefix);
        if (samlNameSpace == null) throw new IllegalArgumentException(String.format("No SAML Namespace for prefix %s", prefix));
        return samlNameSpace;
    }

    /**
     * SCHEMA_CACHE sets no size limit or expiry, so a loaded schema stays in memory for the life
     * of the class; a failed load is not cached and is tried again on the next getSchema().
     */
    private static class SAMLSchemaCacheLoader extends CacheLoader<SAMLNameSpace, String> {

        @Override
        public String load(@Nonnull SAMLNameSpace key) throws IOException {
            // The leading slash makes the path absolute on the classpath, resolved through this
            // loader class's class loader, and the file is decoded as UTF-8.
            return IOUtils.toString(
                getClass().getResourceAsStream(String.format("/saml/schema/%s.xsd", key.schema)),
                StandardCharsets.UTF_8.toString());
        }
    }
}
