/*
 * Maps the one supported SAML binding encoding to its URN. `parse` accepts only that exact URN.
 * Any other string, including null, throws IllegalArgumentException.
 */
package com.garvozo.ignition.gateway.auth.saml;

import java.util.Objects;

public enum SAMLEncoding {
    DEFLATE("urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE");

    private final String uri;

    SAMLEncoding(String uri) {
        this.uri = Objects.requireNonNull(uri, "uri cannot be null");
    }

    public String getUri() {
        return uri;
    }

    public static SAMLEncoding parse(String uri) {
        if (Objects.equals(uri, DEFLATE.uri)) {
            return DEFLATE;
        }

        throw new IllegalArgumentException(String.format("No SAMLEncoding exists for URI %s", uri));
    }
}
