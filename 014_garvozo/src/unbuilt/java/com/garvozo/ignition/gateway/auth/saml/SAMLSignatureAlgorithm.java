/*
 * Groups XML-signature algorithm identifiers into four enum families, DSA, RSA, ECDSA and HMAC,
 * each constant holding its URI behind the shared getUri. URI_MAP merges all families so the
 * interface-level parse resolves any known URI, while HMAC.parse searches only its own family.
 * Constant names such as SHA1 repeat across families, so the URI, not the name, identifies an
 * algorithm.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Functions.identity;
import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static java.lang.String.format;

/**
 * The signature algorithm to use for a SAML AuthnRequest
 */
public interface SAMLSignatureAlgorithm {
    enum DSA implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
        SHA256("http://www.w3.org/2009/xmldsig11#dsa-sha256");

        private final String uri;

        DSA(@Nonnull String uri) {
            this.uri = uri;
        }

        @Override
        @Nonnull
        public String getUri() {
            return this.uri;
        }
    }

    /**
     * MD5 appears only in this family, and RIPEMD160 only here and in HMAC.
     */
    enum RSA implements SAMLSignatureAlgorithm {
        MD5("http://www.w3.org/2001/04/xmldsig-more#rsa-md5"),
        SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
        SHA224("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224"),
        SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
        SHA384("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
        SHA512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
        RIPEMD160("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160");

        private final String uri;

        RSA(@Nonnull String uri) {
            this.uri = uri;
        }

        @Override
        @Nonnull
        public String getUri() { return this.uri; }
    }

    enum ECDSA implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"),
        SHA224("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224"),
        SHA256("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"),
        SHA384("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"),
        SHA512("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

        private final String uri;

        ECDSA(String uri) {
            this.uri = uri;
        }

        @Override
        @Nonnull
        public String getUri() {
            return this.uri;
        }
    }

    enum HMAC implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2000/09/xmldsig#hmac-sha1"),
        SHA224("http://www.w3.org/2001/04/xmldsig-more#hmac-sha224"),
        SHA256("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"),
        SHA384("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384"),
        SHA512("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512"),
        RIPEMD160("http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160");

        private final String uri;

        HMAC(@Nonnull String uri) {
            this.uri = uri;
        }

        @Override
        @Nonnull
        public String getUri() {
            return this.uri;
        }

        /**
         * Scans only HMAC constants with an exact, case-sensitive comparison, so the rsa-sha256
         * URI throws here even though the interface-level parse accepts it; the URIs are distinct,
         * so findAny has at most one match.
         */
        @Nonnull
        public static HMAC parse(@Nonnull String uri) {
            return Arrays.stream(HMAC.values())
                .filter(candidate -> StringUtils.equals(candidate.getUri(), uri))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(format("No HMAC Signature Algorithm exists for uri %s", uri)));
        }
    }

    /**
     * Interface fields are implicitly public static final; each family is collected separately and
     * then merged, and build throws on a repeated key, so a URI shared by two constants would
     * break initialization of the interface.
     */
    ImmutableMap<String, SAMLSignatureAlgorithm> URI_MAP = ImmutableMap.<String, SAMLSignatureAlgorithm>builder()
        .putAll(Arrays.stream(DSA.values()).collect(toImmutableMap(SAMLSignatureAlgorithm::getUri, identity())))
        .putAll(Arrays.stream(RSA.values()).collect(toImmutableMap(SAMLSignatureAlgorithm::getUri, identity())))
        .putAll(Arrays.stream(ECDSA.values()).collect(toImmutableMap(SAMLSignatureAlgorithm::getUri, identity())))
        .putAll(Arrays.stream(HMAC.values()).collect(toImmutableMap(SAMLSignatureAlgorithm::getUri, identity())))
        .build();

    @Nonnull
    String getUri();

    /**
     * Looks up any family by exact URI, e.g. the ecdsa-sha256 URI returns ECDSA.SHA256; an unknown
     * URI gets null from the map and throws IllegalArgumentException.
     */
    @Nonnull
    static SAMLSignatureAlgorithm parse(@Nonnull String uri) {
        SAMLSignatureAlgorithm samlSignatureAlgorithm = URI_MAP.get(uri);
        if (samlSignatureAlgorithm == null) {
            throw new IllegalArgumentException(format("No HMAC Signature Algorithm exists for uri %s", uri));
        }
        return samlSignatureAlgorithm;
    }
}
