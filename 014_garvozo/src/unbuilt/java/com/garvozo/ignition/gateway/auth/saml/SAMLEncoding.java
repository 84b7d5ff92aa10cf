/*
 * Maps the one supported SAML encoding constant to its URN and back; parse accepts only that exact
 * URN and rejects any other text.
 */
package com.garvozo.ignition.gateway.auth.saml;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import static java.lang.String.format;

/**
 * The encoding scheme for the transmission string
 */
public enum SAMLEncoding {
    DEFLATE("urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE");

    private final String uri;

    SAMLEncoding(@Nonnull String uri) {
        this.uri = uri;
    }

    @Nonnull
    public String getUri() {
        return this.uri;
    }

    @Nonnull
    public static SAMLEncoding parse(@Nonnull String uri) {
        // StringUtils.equals is null-safe and case-sensitive, so null or a differently cased URN
        // falls through to the exception.
        if (StringUtils.equals(uri, DEFLATE.uri)) {
            return DEFLATE;
        } else {
            throw new IllegalArgumentException(format("No SAMLEncoding exists for URI %s", uri));
        }
    }
}
