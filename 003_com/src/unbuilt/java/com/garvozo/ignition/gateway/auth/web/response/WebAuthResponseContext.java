package com.garvozo.ignition.gateway.auth.web.response;

import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import javax.annotation.Nonnull;

/**
 * Contains response data to be processed by a {@link WebAuthStrategy} as the
 * web authentication response is received following an authentication challenge
 * request.
 */
public class WebAuthResponseContext {
    /** The request itself; may cover post and query parameters. */
    public final HttpRequest httpRequest;

    /** The state object against which to validate the response. */
    public final WebAuthState webAuthState;

    /**
     * Both fields are final and public, so the context is fixed once built and handlers read the
     * request and state directly.
     */
    public WebAuthResponseContext(
        @Nonnull HttpRequest httpRequest,
        @Nonnull WebAuthState webAuthState
    ) {
        this.httpRequest = httpRequest;
        this.webAuthState = webAuthState;
    }
}
