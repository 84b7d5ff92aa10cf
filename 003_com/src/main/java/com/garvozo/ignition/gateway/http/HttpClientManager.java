package com.garvozo.ignition.gateway.http;

import javax.annotation.Nonnull;

import org.apache.http.client.HttpClient;

/**
 * Provides access to a gateway HTTP client.
 */
public interface HttpClientManager {

    /**
     * Gets an HTTP client.
     *
     * @return an HTTP client.
     */
    @Nonnull
    HttpClient getHttpClient();
}
