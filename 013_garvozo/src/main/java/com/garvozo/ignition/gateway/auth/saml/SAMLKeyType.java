/*
 * Names the two uses of a SAML key and parses them without regard to case, so "signing" and
 * "SIGNING" both give SIGNING. Null or any other text throws IllegalArgumentException.
 */
package com.garvozo.ignition.gateway.auth.saml;

import org.apache.commons.lang3.StringUtils;

public enum SAMLKeyType {
    ENCRYPTION,
    SIGNING;

    public static SAMLKeyType parse(String keyType) {
        if (StringUtils.equalsIgnoreCase(keyType, SAMLKeyType.ENCRYPTION.name())) {
            return SAMLKeyType.ENCRYPTION;
        } else if (StringUtils.equalsIgnoreCase(keyType, SAMLKeyType.SIGNING.name())) {
            return SAMLKeyType.SIGNING;
        }

        throw new IllegalArgumentException(String.format("No SAML Key Type for %s", keyType));
    }
}
