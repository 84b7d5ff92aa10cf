/*
 * Groups XML Signature algorithm URIs into four enums, one per key family (DSA, RSA, ECDSA, HMAC),
 * behind a shared `getUri` interface. `parse` finds the constant for a URI through one combined
 * map. Constant names such as SHA256 repeat across families, so the URI, not the name, identifies
 * an algorithm.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Objects;

public interface SAMLSignatureAlgorithm {
    String getUri();

    /**
     * Searches every family at once. For example, the RSA SHA-256 URI gives RSA.SHA256 and the
     * HMAC one gives HMAC.SHA256. Null throws NullPointerException. An unknown URI throws
     * IllegalArgumentException.
     */
    static SAMLSignatureAlgorithm parse(String uri) {
        SAMLSignatureAlgorithm samlSignatureAlgorithm = SAMLSignatureAlgorithm.URI_MAP.get(
                Objects.requireNonNull(uri, "uri cannot be null"));

        if (samlSignatureAlgorithm == null) {
            throw new IllegalArgumentException(String.format("No HMAC Signature Algorithm exists for uri %s", uri));
        }

        return samlSignatureAlgorithm;
    }

    enum DSA implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
        SHA256("http://www.w3.org/2009/xmldsig11#dsa-sha256");

        private final String uri;

        /**
         * `requireNonNull` makes a constant declared with a null URI fail class initialization,
         * not produce an unusable entry in URI_MAP.
         */
        DSA(String uri) {
            this.uri = Objects.requireNonNull(uri, "uri cannot be null");
        }

        @Override
        public String getUri() {
            return uri;
        }
    }

    /**
     * RSA has the most variants. `parse` can reach each one only because all seven URIs differ
     * from every other family's.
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

        RSA(String uri) {
            this.uri = Objects.requireNonNull(uri, "uri cannot be null");
        }

        @Override
        public String getUri() {
            return uri;
        }
    }

    enum ECDSA implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"),
        SHA224("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224"),
        SHA256("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"),
        SHA384("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"),
        SHA512("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

        private final String uri;

        ECDSA(String uri) {
            this.uri = Objects.requireNonNull(uri, "uri cannot be null");
        }

        @Override
        public String getUri() {
            return uri;
        }
    }

    /**
     * HMAC constants sit in the same map as the public-key families, so `parse` gives no sign of
     * which kind of key a URI needs; callers check that through the enum type returned.
     */
    enum HMAC implements SAMLSignatureAlgorithm {
        SHA1("http://www.w3.org/2000/09/xmldsig#hmac-sha1"),
        SHA224("http://www.w3.org/2001/04/xmldsig-more#hmac-sha224"),
        SHA256("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"),
        SHA384("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384"),
        SHA512("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512"),
        RIPEMD160("http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160");

        private final String uri;

        HMAC(String uri) {
            this.uri = Objects.requireNonNull(uri, "uri cannot be null");
        }

        @Override
        public String getUri() {
            return uri;
        }
    }

    /**
     * An interface field, so it is implicitly public static final and is built when the interface
     * initializes. Each family is first collected into its own map, which rejects duplicates
     * within that family. The builder's `build` then throws on a URI repeated across families. It
     * holds 20 entries: 2 DSA, 7 RSA, 5 ECDSA and 6 HMAC.
     */
    @SuppressWarnings("UnstableApiUsage")
    ImmutableMap<String, SAMLSignatureAlgorithm> URI_MAP = ImmutableMap.<String, SAMLSignatureAlgorithm>builder()
            .putAll(Arrays.stream(DSA.values())
                    .collect(ImmutableMap.toImmutableMap(SAMLSignatureAlgorithm::getUri, Functions.identity())))
            .putAll(Arrays.stream(RSA.values())
                    .collect(ImmutableMap.toImmutableMap(SAMLSignatureAlgorithm::getUri, Functions.identity())))
            .putAll(Arrays.stream(ECDSA.values())
                    .collect(ImmutableMap.toImmutableMap(SAMLSignatureAlgorithm::getUri, Functions.identity())))
            .putAll(Arrays.stream(HMAC.values())
                    .collect(ImmutableMap.toImmutableMap(SAMLSignatureAlgorithm::getUri, Functions.identity())))
            .build();
}
