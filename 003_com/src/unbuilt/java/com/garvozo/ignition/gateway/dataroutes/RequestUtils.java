package com.garvozo.ignition.gateway.dataroutes;

import java.net.URI;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

public final class RequestUtils {

    private RequestUtils() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * When a query string is present it is appended to the prefix for both absolute and relative
     * URIs: prefix /a/b with query x=1 gives /a/b?x=1.
     */
    private static URI createRequestUri(HttpServletRequest request, Function<HttpServletRequest, String> prefixFunction) {
        String prefix = prefixFunction.apply(request);
        String query = request.getQueryString();

        String requestUri;
        if (query == null) {
            requestUri = prefix;
        } else {
            requestUri = prefix + "?" + query;
        }

        // URI.create throws IllegalArgumentException for text that is not a legal URI, such as an
        // unescaped space.
        return URI.create(requestUri);
    }

    /**
     * @param request The {@link HttpServletRequest}
     * @return The request URI, complete with proto, host, port, etc.
     */
    public static URI getRequestUri(HttpServletRequest request) {
        return createRequestUri(request, req -> req.getRequestURL().toString());
    }

    /**
     * @param request The {@link HttpServletRequest}
     * @return the relative path portion of the request URL. Does not include the scheme, hostname, context path or
     * query string.
     */
    public static URI getRelativeRequestUri(HttpServletRequest request) {
        return createRequestUri(request, HttpServletRequest::getRequestURI);
    }
}
