/*
 * Catalogues the XML namespaces this SAML code binds and validates, each with its JAXB object
 * factory class, its schema resource name and the prefixes it is known by. Two static maps built
 * at class initialization lead from a namespace URI, or from any prefix, back to its constant, and
 * parseByNameSpace and parseByPrefix turn a miss into an IllegalArgumentException. Schema text is
 * loaded lazily through a shared cache, so a constant's XSD is read from the classpath only when
 * getSchema is first called for it.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import com.google.common.base.Functions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

public enum SAMLNameSpace {

    AUTHN_CONTEXT(
        com.garvozo.ignition.gateway.auth.saml.ac.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:ac",
        "saml-schema-authn-context-2.0",
        "ac"
    ),
    ASSERTION(
        com.garvozo.ignition.gateway.auth.saml.assertion.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:assertion",
        "saml-schema-assertion-2.0",
        "saml",
        "saml2"
    ),
    METADATA(
        com.garvozo.ignition.gateway.auth.saml.metadata.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:metadata",
        "saml-schema-metadata-2.0",
        "md"
    ),
    PROTOCOL(
        com.garvozo.ignition.gateway.auth.saml.protocol.ObjectFactory.class,
        "urn:oasis:names:tc:SAML:2.0:protocol",
        "saml-schema-protocol-2.0",
        "samlp",
        "samlp2",
        "saml2p"
    ),
    XML_SIG(
        com.garvozo.ignition.gateway.auth.saml.xmldsig.ObjectFactory.class,
        "http://www.w3.org/2000/09/xmldsig#",
        "xmldsig-core-schema",
        "ds",
        "dsig"
    ),
    XML_ENC(
        com.garvozo.ignition.gateway.auth.saml.xmlenc.ObjectFactory.class,
        "http://www.w3.org/2001/04/xmlenc#",
        "xenc-schema",
        "xenc"
    ),
    WS_FED(
        com.garvozo.ignition.gateway.auth.wsfed.wsfederation.ObjectFactory.class,
        "http://docs.oasis-open.org/wsfed/federation/200706",
        "ws-fed-federation",
        "fed"
    );

    /**
     * Keyed by namespace URI; ImmutableMap rejects duplicate keys, so two constants with the same
     * URI would make class initialization fail.
     */
    private static final ImmutableMap<String, SAMLNameSpace> NAMESPACE_MAP = Arrays.stream(
        SAMLNameSpace.values()
    ).collect(ImmutableMap.toImmutableMap(SAMLNameSpace::getNameSpace, Functions.identity()));

    /**
     * Maps the primary prefix and every additional prefix to its constant, e.g. samlp, samlp2 and
     * saml2p all lead to PROTOCOL. A prefix shared by two constants would be a duplicate key and
     * fail class initialization.
     */
    private static final ImmutableMap<String, SAMLNameSpace> PREFIX_MAP = Arrays.stream(SAMLNameSpace.values())
        .flatMap(samlNameSpace -> Stream.concat(Stream.of(samlNameSpace.prefix), samlNameSpace.getAdditionalPrefixes().stream())
            .map(pfx -> Pair.of(pfx, samlNameSpace))
        ).collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));

    /**
     * No size or time bound is set, so each loaded schema string stays cached for the life of the
     * class.
     */
    private static final LoadingCache<SAMLNameSpace, String> SCHEMA_CACHE = CacheBuilder.newBuilder()
        .build(new SAMLSchemaCacheLoader());

    private final Class<?> clazz;

    private final String ns;

    private final String schema;

    private final String prefix;

    private final ImmutableList<String> additionalPrefixes;


    SAMLNameSpace(
        Class<?> clazz,
        String ns,
        String schema,
        String prefix,
        String... additionalPrefixes
    ) {
        this.clazz = Objects.requireNonNull(clazz, "clazz cannot be null");
        this.ns = Objects.requireNonNull(ns, "ns cannot be null");
        this.schema = Objects.requireNonNull(schema, "schema cannot be null");
        this.prefix = Objects.requireNonNull(prefix, "prefix cannot be null");

        // Drops any additional prefix equal to the primary one, so listing it twice cannot create
        // a duplicate key in PREFIX_MAP or a repeated entry from getAdditionalPrefixes.
        this.additionalPrefixes = Arrays.stream(
            Objects.requireNonNull(additionalPrefixes, "additionalPrefixes cannot be null")
        ).filter(Predicate.isEqual(prefix).negate())
            .collect(ImmutableList.toImmutableList());
    }


    public Class<?> getClazz() {
        return clazz;
    }

    public String getNameSpace() {
        return ns;
    }

    /**
     * Goes through SCHEMA_CACHE rather than the schema field, which holds only the resource base
     * name; loader failures surface as an unchecked exception from getUnchecked.
     */
    public String getSchema() {
        return SCHEMA_CACHE.getUnchecked(this);
    }

    public String getPrefix() {
        return prefix;
    }

    public ImmutableList<String> getAdditionalPrefixes() {
        return additionalPrefixes;
    }


    /**
     * Null input fails with NullPointerException before the lookup; the match is exact, so a URI
     * differing only in case or by a trailing slash is rejected.
     */
    public static SAMLNameSpace parseByNameSpace(String nameSpace) {
        final SAMLNameSpace samlNameSpace = NAMESPACE_MAP.get(Objects.requireNonNull(nameSpace, "nameSpace cannot be null"));
        if (samlNameSpace == null) {
            throw new IllegalArgumentException(String.format("No SAML Namespace for namespace %s", nameSpace));
        }
        return samlNameSpace;
    }

    public static SAMLNameSpace parseByPrefix(String prefix) {
        final SAMLNameSpace samlNameSpace = PREFIX_MAP.get(Objects.requireNonNull(prefix, "prefix cannot be null"));
        if (samlNameSpace == null) {
            throw new IllegalArgumentException(String.format("No SAML Namespace for prefix %s", prefix));
        }
        return samlNameSpace;
    }


    private static class SAMLSchemaCacheLoader extends CacheLoader<SAMLNameSpace, String> {

        @Override
        public @NonNull String load(@NonNull SAMLNameSpace key) throws IOException {
            // Builds an absolute classpath path, e.g. ASSERTION gives
            // /saml/schema/saml-schema-assertion-2.0.xsd; the leading slash makes it independent
            // of this class's package.
            final String resourceName = String.format("/saml/schema/%s.xsd", key.schema);
            // A missing resource becomes a NullPointerException naming the path; the stream is
            // closed once the whole file has been read as UTF-8.
            try (
                final InputStream is = Objects.requireNonNull(
                    getClass().getResourceAsStream(resourceName),
                    "resource at '%s' not found".formatted(resourceName)
                )
            ) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        }

    }

}
