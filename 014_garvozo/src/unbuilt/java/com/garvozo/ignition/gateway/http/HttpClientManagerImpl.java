/*
 * Builds and owns one pooled Apache HTTP client for the gateway, tied to a lifecycle: onStartup
 * creates it, getHttpClient hands it out only while running, and onShutdown closes it. Pool limits
 * come from system properties. Every request gets a fixed User-Agent, a default Accept header when
 * none is set, no authentication and no cookie handling.
 */
package com.garvozo.ignition.gateway.http;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientManagerImpl extends AbstractLifecycle implements HttpClientManager {

    private static final LoggerEx LOG = new LoggerEx.Builder().build("gateway.HttpClientManager");

    private static final String DEFAULT_ACCEPT_HEADER = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

    private CloseableHttpClient httpClient;

    @Override
    @Nonnull
    public HttpClient getHttpClient() {
        // Callers must wait for startup; outside the running state an IllegalStateException is
        // thrown instead of returning a client that may be absent or closed.
        if (isRunning()) {
            return httpClient;
        } else {
            throw new IllegalStateException("Http Client Manager is not running");
        }
    }

    /**
     * Falls back to def for a missing property, by stringifying the default and parsing it back,
     * and for an unparsable one: "abc" throws NumberFormatException, which is logged at debug, and
     * def is returned.
     */
    private static int getSystemProperty(@Nonnull String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key, Objects.toString(def)));
        } catch (Exception e) {
            LOG.debugf("Unable to parse value for system property '%s'. Using default value '%d'", key, def, e);
            return def;
        }
    }

    protected void onStartup() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // Without overrides the pool allows 100 connections in total and 10 to any single route.
        cm.setMaxTotal(getSystemProperty("ignition.max_http_connections", 100));
        cm.setDefaultMaxPerRoute(getSystemProperty("ignition.max_http_connections_per_route", 10));
        httpClient = HttpClients.custom()
                .addInterceptorLast(
                        (HttpRequestInterceptor) (request, context) -> {
                            // Removing and then setting guarantees exactly one User-Agent header,
                            // replacing whatever the caller set.
                            request.removeHeaders("User-Agent");
                            request.setHeader("User-Agent", String.format("Ignition %s", BundleUtil.get().getPlatformVersionString()));

                            // Add an accept header only if none is present yet
                            if (Arrays.stream(request.getAllHeaders()).noneMatch(header -> StringUtils.equalsIgnoreCase("Accept", header.getName()))) {
                                request.setHeader("Accept", DEFAULT_ACCEPT_HEADER);
                            }


                        })
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setAuthenticationEnabled(false)
                        .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
                        .build())
                .setDefaultCookieStore(new NoOpCookieStore()) // cookies are never stored
                .setConnectionManager(cm)
                .build();
    }

    protected void onShutdown() {
        try {
            // Close failures are logged and swallowed so the lifecycle shutdown carries on.
            httpClient.close();
        } catch (Exception e) {
            LOG.error("Unable to close the Http Client during shutdown", e);
        }
    }
}
