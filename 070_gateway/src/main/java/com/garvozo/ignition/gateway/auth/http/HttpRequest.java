package com.garvozo.ignition.gateway.auth.http;

import com.google.common.collect.ImmutableMultimap;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * An HTTP request that supports the attributes required for redirect requests.
 */
public class HttpRequest {

    /**
     * The uri is required and checked at construction, so getUri never returns null.
     */
    private final URI uri;
    private final ImmutableMultimap<String, String> headers;
    private final String entity;

    /**
     * Constructor.
     *
     * @param uri     the request uri
     * @param headers the request headers
     * @param entity  the optional entity
     */
    public HttpRequest(URI uri, ImmutableMultimap<String, String> headers, String entity) {
        this.uri = Objects.requireNonNull(uri, "uri cannot be null");
        this.headers = Objects.requireNonNull(headers, "headers cannot be null");
        // Entity may be null; getEntity turns null into an empty Optional.
        this.entity = entity;
    }

    /**
     * @return the request uri
     */
    public URI getUri() {
        return uri;
    }

    /**
     * @return the request headers
     */
    public ImmutableMultimap<String, String> getHeaders() {
        // The multimap is immutable, so callers cannot change the headers after construction.
        return headers;
    }

    /**
     * @return an optional entity when required or {@link Optional#empty()}
     */
    public Optional<String> getEntity() {
        return Optional.ofNullable(entity);
    }
}
