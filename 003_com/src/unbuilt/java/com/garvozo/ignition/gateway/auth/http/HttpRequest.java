/*
 * Holds an HTTP request as fixed values: its URI, its headers and an optional body string.
 */
package com.garvozo.ignition.gateway.auth.http;

import com.google.common.collect.ImmutableMultimap;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HttpRequest {

    private final URI uri;
    /**
     * A multimap lets one header name carry several values.
     */
    private final ImmutableMultimap<String, String> headers;
    /**
     * May be null; getEntity wraps it so callers get an empty Optional instead of null.
     */
    private final String entity;

    public HttpRequest(@Nonnull URI uri, @Nonnull ImmutableMultimap<String, String> headers, @Nullable String entity) {
        this.uri = uri;
        this.headers = headers;
        this.entity = entity;
    }

    @Nonnull
    public URI getUri() {
        return uri;
    }

    @Nonnull
    public ImmutableMultimap<String, String> getHeaders() {
        return headers;
    }

    @Nonnull
    public Optional<String> getEntity() {
        return Optional.ofNullable(entity);
    }
}
