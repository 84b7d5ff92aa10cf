/*
 * Pairs an incoming HTTP request with the web auth state tied to it; the compact constructor
 * rejects a null for either, so neither accessor ever returns null.
 */
package com.garvozo.ignition.gateway.auth.web.response;

import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.util.Objects;

public record WebAuthResponseContext(HttpRequest httpRequest, WebAuthState webAuthState) {
    public WebAuthResponseContext {
        httpRequest = Objects.requireNonNull(httpRequest, "httpRequest cannot be null");
        webAuthState = Objects.requireNonNull(webAuthState, "webAuthState cannot be null");
    }
}
