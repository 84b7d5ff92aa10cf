/*
 * Lists the SAML NameID formats, each tied to its URN, and resolves a URN back to its constant
 * through a lookup table built once when the enum loads.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.annotation.Nonnull;

import static com.google.common.base.Functions.identity;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static java.lang.String.format;

/**
 * The name id format to use for a SAML AuthnRequest
 */
public enum SAMLNameIDFormat {
    UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
    EMAIL_ADDRESS("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
    X509_SUBJECT_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
    WINDOWS_DOMAIN_QUALIFIED_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName"),
    KERBEROS_PRINCIPAL_NAME("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos"),
    ENTITY_IDENTIFIER("urn:oasis:names:tc:SAML:2.0:nameid-format:entity"),
    PERSISTENT_IDENTIFIER("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
    TRANSIENT_IDENTIFIER("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    /**
     * Built from values() after every constant exists, because enum constants initialize before
     * other static fields; toImmutableMap throws on a duplicate key, so two constants sharing a
     * URN would fail class loading.
     */
    private static final ImmutableMap<String, SAMLNameIDFormat> URI_MAP =
        Arrays.stream(SAMLNameIDFormat.values())
            .collect(toImmutableMap(SAMLNameIDFormat::getUri, identity()));

    private final String uri;

    SAMLNameIDFormat(@Nonnull String uri) {
        this.uri = uri;
    }

    @Nonnull
    public String getUri() {
        return this.uri;
    }

    @Nonnull
    public static SAMLNameIDFormat parse(@Nonnull String uri) {
        // Lookup is exact and case-sensitive; an unknown URN gives null from the map, which
        // becomes an IllegalArgumentException.
        SAMLNameIDFormat nameIDFormat = URI_MAP.get(uri);
        if (nameIDFormat == null) {
            throw new IllegalArgumentException(format("No NameIDPolicy exists for URI %s", uri));
        }
        return nameIDFormat;
    }
}
