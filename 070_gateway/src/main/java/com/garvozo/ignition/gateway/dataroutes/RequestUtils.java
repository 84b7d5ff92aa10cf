/*
 * Builds a java.net.URI for a servlet request by taking a prefix from the request and appending
 * its raw query string after '?' when one is present. Each public method has one overload for
 * jakarta.servlet requests and one for javax.servlet requests. The two private createRequestUri
 * methods differ only in the request type.
 */
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.function.Function;

public final class RequestUtils {

    /**
     * Throws on any instantiation, including through reflection, since the class holds only static
     * methods.
     */
    private RequestUtils() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    private static URI createRequestUri(
        HttpServletRequest request,
        Function<HttpServletRequest, String> prefixFunction
    ) {
        String prefix = prefixFunction.apply(request);
        String query = request.getQueryString();

        String requestUri;
        // getQueryString returns null when there is no query. So /data/items with no query stays
        // /data/items, and with limit=5 it becomes /data/items?limit=5.
        if (query == null) {
            requestUri = prefix;
        } else {
            requestUri = prefix + '?' + query;
        }

        // URI.create throws IllegalArgumentException if the joined text is not valid URI syntax.
        return URI.create(requestUri);
    }

    public static URI getRequestUri(HttpServletRequest request) {
        // getRequestURL includes scheme, host and port, so the resulting URI is absolute.
        return createRequestUri(request, req -> req.getRequestURL().toString());
    }

    public static URI getRelativeRequestUri(HttpServletRequest request) {
        // getRequestURI starts at the path, so the resulting URI has no scheme or host.
        return createRequestUri(request, HttpServletRequest::getRequestURI);
    }

    private static URI createRequestUri(javax.servlet.http.HttpServletRequest request,
                                        Function<javax.servlet.http.HttpServletRequest, String> prefixFunction) {
        String prefix = prefixFunction.apply(request);
        String query = request.getQueryString();

        String requestUri;
        if (query == null) {
            requestUri = prefix;
        } else {
            requestUri = prefix + "?" + query;
        }

        return URI.create(requestUri);
    }

    /**
     * @param request The {@link javax.servlet.http.HttpServletRequest}
     * @return The request URI, complete with proto, host, port, etc.
     */
    public static URI getRequestUri(javax.servlet.http.HttpServletRequest request) {
        return createRequestUri(request, req -> req.getRequestURL().toString());
    }

    /**
     * @param request The {@link javax.servlet.http.HttpServletRequest}
     * @return the relative path portion of the request URL. Does not include the scheme, hostname, context path or
     * query string.
     */
    public static URI getRelativeRequestUri(javax.servlet.http.HttpServletRequest request) {
        return createRequestUri(request, javax.servlet.http.HttpServletRequest::getRequestURI);
    }
}
