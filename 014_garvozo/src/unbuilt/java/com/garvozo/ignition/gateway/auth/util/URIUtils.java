package com.garvozo.ignition.gateway.auth.util;

import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions used for URIs
 *
 */
public final class URIUtils {

    private URIUtils() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * Simple check to see whether a given URI string represents an HTTPS URI.
     */
    public static boolean isHttpsUri(@Nullable URI uri) {
        // A null URI is never HTTPS, so callers need no separate null check.
        if (uri == null) {
            return false;
        }
        String uriText = uri.toString();
        return isHttpsUri(uriText);
    }

    public static boolean isHttpsUri(@Nullable String uriText) {
        return StringUtils.startsWithIgnoreCase(uriText, "https://");
    }
}
