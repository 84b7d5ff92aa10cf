/*
 * Names the two kinds of SAML key and parses one from text by constant name.
 */
package com.garvozo.ignition.gateway.auth.saml;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import static java.lang.String.format;

/**
 * The type for a SAML key
 */
public enum SAMLKeyType {
    ENCRYPTION, SIGNING;

    @Nonnull
    public static SAMLKeyType parse(@Nonnull String keyType) {
        // Matching ignores case, so "signing" yields SIGNING; null or any other text throws
        // IllegalArgumentException.
        if (StringUtils.equalsIgnoreCase(keyType, ENCRYPTION.name())) {
            return ENCRYPTION;
        } else if (StringUtils.equalsIgnoreCase(keyType, SIGNING.name())) {
            return SIGNING;
        } else {
            throw new IllegalArgumentException(format("No SAML Key Type for %s", keyType));
        }
    }
}
