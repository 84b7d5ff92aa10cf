/*
 * Static helpers that test whether a URI uses the https scheme and that cut the query off a URI's
 * string form.
 */
package com.garvozo.ignition.gateway.auth.util;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public final class URIUtils {
    private URIUtils() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * A null URI gives false.
     */
    public static boolean isHttpsUri(@Nullable URI uri) {
        if (uri == null) {
            return false;
        }
        String uriString = uri.toString();
        return isHttpsUri(uriString);
    }

    public static boolean isHttpsUri(@Nullable String uri) {
        return StringUtils.startsWithIgnoreCase(uri, "https://");
    }

    public static String removeQueryParams(@Nullable URI uri) {
        return uri == null ? null : uri.toString().split("\\?")[0];
    }
}
