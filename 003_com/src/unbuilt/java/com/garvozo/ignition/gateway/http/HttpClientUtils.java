package com.garvozo.ignition.gateway.http;

import javax.annotation.Nonnull;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Provides helper methods related to HTTP clients and contexts.
 */
public class HttpClientUtils {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private HttpClientUtils() {
    }

    /**
     * Creates and populates an HTTP client context with given parameters.
     *
     * @param areCookiesEnabled true if cookies must be handled; false to ignore cookies.
     * @param connectTimeout    timeout, in milliseconds, until a connection is established.
     * @param socketTimeout     timeout, in milliseconds, to wait for data to be transmitted over socket.
     * @param authCache         the authorization cache to use.
     * @param credentialsProvider   the credentials provider.
     * @return a new HTTP client context instance with given settings.
     */
    @Nonnull
    public static HttpClientContext createHttpClientContext(boolean areCookiesEnabled,
                                                            int connectTimeout,
                                                            int socketTimeout,
                                                            @Nonnull AuthCache authCache,
                                                            @Nonnull CredentialsProvider credentialsProvider) {
        // Each call builds a new context with its own cookie store, so cookies never carry over
        // from one context to another.
        final HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setAuthCache(authCache);
        httpClientContext.setCookieStore(new BasicCookieStore());
        httpClientContext.setCredentialsProvider(credentialsProvider);
        // Authentication is disabled here, so the client does not answer auth challenges by
        // itself. The connect timeout also bounds the wait for a pooled connection, so 5000 ms can
        // mean up to 10 s before the connection opens. In HttpClient a zero timeout means wait
        // forever.
        httpClientContext.setRequestConfig(
            RequestConfig.custom()
                .setCookieSpec(areCookiesEnabled ? CookieSpecs.DEFAULT : CookieSpecs.IGNORE_COOKIES)
                .setAuthenticationEnabled(false)
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build());
        return httpClientContext;
    }

    /**
     * Creates and populates an HTTP client context with given parameters.
     * The context will be configured with a fresh instance of auth cache and credentials provider.
     *
     * @param areCookiesEnabled true if cookies must be handled; false to ignore cookies.
     * @param connectTimeout    timeout, in milliseconds, until a connection is established.
     * @param socketTimeout     timeout, in milliseconds, to wait for data to be transmitted over socket.
     * @return a new HTTP client context instance with given settings.
     * @see #createHttpClientContext(boolean, int, int, AuthCache, CredentialsProvider)
     */
    @Nonnull
    public static HttpClientContext createHttpClientContext(boolean areCookiesEnabled,
                                                            int connectTimeout,
                                                            int socketTimeout) {
        // Each call gets a fresh auth cache and credentials provider, so no cached auth or
        // credentials are shared with other contexts.
        return createHttpClientContext(areCookiesEnabled,connectTimeout,socketTimeout,
            new BasicAuthCache(), new BasicCredentialsProvider());
    }
}
