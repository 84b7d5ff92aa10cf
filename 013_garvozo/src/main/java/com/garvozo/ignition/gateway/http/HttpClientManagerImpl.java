/*
 * Builds one pooled Apache HttpClient in the constructor, sized and configured from system
 * properties, and hands it out only while the lifecycle reports running. Every outgoing request
 * passes through an interceptor that sets the User-Agent to the platform version string and adds a
 * default Accept header when the caller set none. When a positive idle time is configured, a
 * background evictor closes pooled connections that sit idle too long. The evictor is started in
 * onStartup and stopped in onShutdown before the client is closed.
 */
package com.garvozo.ignition.gateway.http;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.IdleConnectionEvictor;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class HttpClientManagerImpl extends AbstractLifecycle {

    private static final LoggerEx LOG = new LoggerEx.Builder().build("gateway.HttpClientManager");
    private static final String DEFAULT_ACCEPT_HEADER =
        "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

    /**
     * Created once in the constructor and shared by every caller of getHttpClient; closed in
     * onShutdown.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Null when the configured max idle time is zero or negative; startup and shutdown then find
     * no evictor and skip that step.
     */
    @Nullable
    private final IdleConnectionEvictor idleConnectionEvictor;

    public HttpClientManagerImpl() {
        // The same socket config goes to both the pool and the builder, so the keep-alive setting
        // applies to every pooled socket.
        SocketConfig defaultSocketConfig = SocketConfig.custom()
            .setSoKeepAlive(SystemProps.HTTP_CLIENT_SOCKET_KEEP_ALIVE.getValue())
            .build();

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // The legacy property wins whenever it is set, and the current property is read only when
        // the legacy one yields null. For example, with the legacy value unset and the current one
        // at 100, the pool max total is 100. The per-route limit below follows the same rule.
        Integer propValue = SystemProps.LEGACY_HTTP_CLIENT_POOL_MAX_CONNECTIONS.getValueOrNull();
        if (propValue == null) {
            propValue = SystemProps.HTTP_CLIENT_POOL_MAX_CONNECTIONS.getValue();
        }
        cm.setMaxTotal(propValue);
        propValue = SystemProps.LEGACY_HTTP_CLIENT_POOL_MAX_CONNECTIONS_PER_ROUTE.getValueOrNull();
        if (propValue == null) {
            propValue = SystemProps.HTTP_CLIENT_POOL_MAX_CONNECTIONS_PER_ROUTE.getValue();
        }
        cm.setDefaultMaxPerRoute(propValue);
        cm.setDefaultSocketConfig(defaultSocketConfig);

        // The client turns off authentication handling, ignores cookies and uses a no-op cookie
        // store, so no session state carries from one response to the next request. It draws its
        // connections from the pool cm built above.
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        // The null argument makes the route planner use the JVM's default ProxySelector, so
        // proxies come from the standard Java proxy settings.
        if (SystemProps.HTTP_CLIENT_PROXY_ENABLED.getValue()) {
            httpClientBuilder.setRoutePlanner(new SystemDefaultRoutePlanner(null));
        }

        // Added last, so it runs after the builder's own interceptors. Removing the User-Agent
        // first means only one User-Agent header is ever sent.
        httpClient = httpClientBuilder.addInterceptorLast((HttpRequest request,
                HttpContext context) -> {
            request.removeHeaders(HttpHeaders.USER_AGENT);
            request.setHeader(HttpHeaders.USER_AGENT,
                String.format("Ignition %s", BundleUtil.get().getPlatformVersionString()));

            // Header names are compared case-insensitively, so an existing "accept" header counts
            // and is left untouched.
            if (Arrays.stream(request.getAllHeaders())
                .noneMatch(header -> StringUtils.equalsIgnoreCase(HttpHeaders.ACCEPT, header.getName()))) {
                request.setHeader(HttpHeaders.ACCEPT, DEFAULT_ACCEPT_HEADER);
            }
        })
            .setDefaultSocketConfig(defaultSocketConfig)
            .setDefaultRequestConfig(
                RequestConfig.custom()
                    .setAuthenticationEnabled(false)
                    .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
                    .build()
            )
            .setDefaultCookieStore(new NoOpCookieStore())
            .setConnectionManager(cm)
            .build();

        int maxIdleTime = SystemProps.HTTP_CLIENT_POOL_MAX_IDLE_CONNECTION_TIME.getValue();
        // A zero or negative max idle time disables eviction entirely.
        if (maxIdleTime > 0) {
            int sleepTime = SystemProps.HTTP_CLIENT_POOL_IDLE_CONNECTION_CHECK_INTERVAL.getValue();
            ThreadFactory threadFactory = TPC.newThreadFactory("idle-connection-evictor", "http-client");
            // The check interval falls back to the idle time when it is not positive. For example,
            // an idle time of 30 with an interval of 0 checks every 30 seconds and evicts
            // connections idle for more than 30 seconds.
            idleConnectionEvictor = new IdleConnectionEvictor(
                cm,
                threadFactory,
                sleepTime > 0 ? (long) sleepTime : (long) maxIdleTime,
                TimeUnit.SECONDS,
                maxIdleTime,
                TimeUnit.SECONDS
            );
        } else {
            idleConnectionEvictor = null;
        }
    }

    @NonNull
    public HttpClient getHttpClient() {
        // Throws rather than returning the client before startup or after shutdown.
        if (isRunning()) {
            return httpClient;
        } else {
            throw new IllegalStateException("Http Client Manager is not running");
        }
    }

    @NonNull
    private Optional<IdleConnectionEvictor> getIdleConnectionEvictor() {
        return Optional.ofNullable(idleConnectionEvictor);
    }

    @Override
    protected void onStartup() {
        // The evictor thread starts here and not in the constructor, so no thread runs before
        // startup.
        getIdleConnectionEvictor().ifPresent(IdleConnectionEvictor::start);
    }

    @Override
    protected void onShutdown() {
        // Each step is caught separately, so a failing evictor shutdown still lets the client
        // close.
        try {
            getIdleConnectionEvictor().ifPresent(IdleConnectionEvictor::shutdown);
        } catch (Exception e) {
            LOG.error("Unable to shutdown idle connection evictor", e);
        }

        try {
            httpClient.close();
        } catch (Exception e) {
            LOG.error("Unable to close the Http Client during shutdown", e);
        }


    }
}
