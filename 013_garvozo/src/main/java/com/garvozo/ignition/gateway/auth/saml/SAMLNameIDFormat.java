/*
 * Maps SAML NameID format URNs to enum constants and back. `parse` looks the URN up in one map,
 * built once from every constant's URI.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Objects;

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
     * Built when the class initializes, from `values()`. `toImmutableMap` throws on a duplicate
     * key, so two constants with the same URI would make the class fail to load.
     */
    private static final ImmutableMap<String, SAMLNameIDFormat> URI_MAP = Arrays.stream(
            SAMLNameIDFormat.values()
    ).collect(ImmutableMap.toImmutableMap(SAMLNameIDFormat::getUri, Functions.identity()));

    private final String uri;

    SAMLNameIDFormat(String uri) {
        this.uri = Objects.requireNonNull(uri, "uri cannot be null");
    }

    public String getUri() {
        return uri;
    }

    public static SAMLNameIDFormat parse(String uri) {
        // Null is rejected here with NullPointerException before the lookup. An unknown URI
        // instead gets IllegalArgumentException below.
        Objects.requireNonNull(uri, "str cannot be null");

        SAMLNameIDFormat nameIDFormat = URI_MAP.get(uri);

        // Matching is exact and case-sensitive, so a URN that differs only in letter case is not
        // found.
        if (nameIDFormat == null) {
            throw new IllegalArgumentException(String.format("No NameIDPolicy exists for URI %s", uri));
        }

        return nameIDFormat;
    }
}
