/*
 * Carries the request and the response that a new session is created for. The manager reads the
 * request to pick the cookie name and path, and adds the session cookie to the response.
 */
package com.garvozo.ignition.gateway.auth.session;

import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

public class SessionCreationContext {
    private final RequestContext requestContext;
    private final HttpServletResponse response;

    /**
     * A null argument throws here, not later when the cookie is written.
     */
    public SessionCreationContext(RequestContext requestContext, HttpServletResponse response) {
        this.requestContext = Objects.requireNonNull(requestContext, "requestContext cannot be null");
        this.response = Objects.requireNonNull(response, "response cannot be null");
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
