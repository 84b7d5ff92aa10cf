/*
 * Serves one HTTP route by running the request through fixed gates before any handler code: path
 * parameters are copied into the context, then access, content type and a concurrency permit are
 * checked. The path is split into segments once, in the constructor; pathMatches and service both
 * reuse those segments. While the handler runs, the request's valid web UI session is exposed on a
 * thread-local, and it is always cleared afterwards. When a cache is configured, rendered bodies
 * are stored under a key computed from the request, so a hit skips the handler and renderer
 * entirely. Failures inside the permit become 400 or 500 responses, and the permit is returned in
 * every case.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.net.MediaType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup.CacheKeyGen;
import com.garvozo.ignition.gateway.dataroutes.openapi.OperationObject;
import com.garvozo.ignition.gateway.web.session.WebUiSession;
import com.garvozo.ignition.gateway.web.session.WebUiSessionManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * One mounted route: a method and a path pattern, and what answers it. The pattern is made of
 * segments separated by '/': a plain segment must match exactly, ":name" matches any one segment
 * and hands it to the handler as the request parameter "name", and a final "*" matches whatever is
 * left (nothing included).
 * <p>
 * Serving a request goes: access control (every strategy must grant), the accepted request content
 * types, the concurrency limit (at most {@code concurrencyLimit} requests at once, a request waits
 * up to {@code concurrencyWait} ms for a slot), the response cache if one is set, then the handler;
 * a non-null result is rendered and written with the route's content type, gzip-compressed when
 * the route and the client allow it.
 */
public class Route {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(Route.class);

    /**
     * The valid web UI session of the request this thread is serving through a route, or null
     * (no route request, or no session); set while the handler runs.
     */
    public static final ThreadLocal<WebUiSession> CURRENT_SESSION = new ThreadLocal<>();

    private final HttpMethod method;
    private final String path;
    private final String contentType;
    private final List<MediaType> acceptedTypes;
    private final RouteHandler handler;
    private final ResponseRenderer renderer;
    private final List<AccessControlStrategy> accessControlStrategies;
    private final int concurrencyWait;
    /**
     * Fair semaphore: permits go to waiting requests in arrival order, and there are as many
     * permits as concurrencyLimit.
     */
    private final Semaphore concurrency;
    /**
     * Holds rendered response bodies, not handler results, keyed by cacheKeyGen. It is null
     * whenever cacheKeyGen is null, and the reverse is also true.
     */
    private final @Nullable Cache<Object, String> cache;
    private final @Nullable CacheKeyGen cacheKeyGen;
    private final boolean nocache;
    private final boolean gzip;
    private final boolean gzipWithContentLength;
    private final @Nullable OperationObject openApiOperationObject;
    /**
     * The path pattern with empty parts removed, so "/users/:id/" and "users/:id" give the same
     * two segments.
     */
    private final String[] segments;

    Route(HttpMethod method,
          String path,
          String contentType,
          List<MediaType> acceptedTypes,
          RouteHandler handler,
          ResponseRenderer renderer,
          List<AccessControlStrategy> accessControlStrategies,
          int concurrencyLimit,
          int concurrencyWait,
          boolean cacheEnabled,
          long cacheTime,
          @Nullable TimeUnit cacheTimeUnit,
          @Nullable CacheKeyGen cacheKeyGen,
          boolean nocache,
          boolean gzip,
          boolean gzipWithContentLength,
          @Nullable OperationObject openApiOperationObject) {
        this.method = method;
        this.path = path;
        this.contentType = contentType;
        // The lists are copied so the caller cannot change them after construction. List.copyOf
        // throws NullPointerException on a null element.
        this.acceptedTypes = List.copyOf(acceptedTypes);
        this.handler = handler;
        this.renderer = renderer;
        this.accessControlStrategies = List.copyOf(accessControlStrategies);
        this.concurrencyWait = concurrencyWait;
        // With a limit of 0 no permit ever exists, so every request waits concurrencyWait ms and
        // is then answered with 429.
        this.concurrency = new Semaphore(concurrencyLimit, true);
        // The cache is built only when it is enabled and both a time unit and a key generator are
        // given; otherwise both fields stay null. Entries expire cacheTime units after being
        // written, for example 30 SECONDS.
        if (cacheEnabled && cacheTimeUnit != null && cacheKeyGen != null) {
            this.cache = CacheBuilder.newBuilder().expireAfterWrite(cacheTime, cacheTimeUnit).build();
            this.cacheKeyGen = cacheKeyGen;
        } else {
            this.cache = null;
            this.cacheKeyGen = null;
        }
        this.nocache = nocache;
        this.gzip = gzip;
        this.gzipWithContentLength = gzipWithContentLength;
        this.openApiOperationObject = openApiOperationObject;
        this.segments = split(path);
    }

    private static String[] split(String path) {
        // Example: "/a//b/" gives ["a", "b"], and "/" gives an empty array.
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    HttpMethod getMethod() {
        return method;
    }

    String getPath() {
        return path;
    }

    boolean isOpenApiRoute() {
        return openApiOperationObject != null;
    }

    @Nullable OperationObject getOpenApiOperationObject() {
        return openApiOperationObject;
    }

    /**
     * The path in OpenAPI form: "/users/:id" becomes "/users/{id}".
     */
    String getOpenApiPath() {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            sb.append('/');
            if (segment.startsWith(":")) {
                sb.append('{').append(segment.substring(1)).append('}');
            } else {
                sb.append(segment);
            }
        }
        // A pattern with no segments, such as "/", has nothing appended, so the empty builder is
        // replaced by "/".
        return sb.length() == 0 ? "/" : sb.toString();
    }

    boolean pathMatches(String requestPath) {
        return matchParameters(requestPath) != null;
    }

    /**
     * The path parameters of the request path, or null when the path does not match.
     */
    private @Nullable Map<String, String> matchParameters(String requestPath) {
        // The request path is split the same way as the pattern, so "/users/42/" still matches
        // "/users/:id".
        String[] requestSegments = split(requestPath);
        Map<String, String> params = new LinkedHashMap<>();

        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if ("*".equals(segment) && i == segments.length - 1) {
                return params;
            }
            if (i >= requestSegments.length) {
                return null;
            }
            String value = requestSegments[i];
            if (segment.startsWith(":")) {
                // URLDecoder turns "a%20b" and "a+b" into "a b". It throws
                // IllegalArgumentException on a bad escape such as "%zz".
                params.put(segment.substring(1), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } else if (!segment.equals(value)) {
                return null;
            }
        }
        // Without a trailing wildcard, the segment counts must be equal: "/users/42/x" does not
        // match "/users/:id".
        return requestSegments.length == segments.length ? params : null;
    }

    void service(RequestContext ctx, HttpServletResponse response) throws IOException {
        // A path that does not match adds no parameters; the checks below still run.
        Map<String, String> params = matchParameters(ctx.getPath());
        if (params != null) {
            params.forEach(ctx::putParameter);
        }

        // checkAccess has already sent the 401 or 403 response, so nothing more is written here.
        if (!checkAccess(ctx, response)) {
            return;
        }

        if (!isAcceptedType(ctx)) {
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }

        boolean acquired;
        try {
            // Waits at most concurrencyWait ms for a permit. If the thread is interrupted, the
            // interrupt flag is set again and the request is treated as if no permit came free.
            acquired = concurrency.tryAcquire(concurrencyWait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            acquired = false;
        }
        if (!acquired) {
            LOG.debugf("Too many concurrent requests for route \"%s\"", path);
            response.sendError(429, "Too many concurrent requests");
            return;
        }

        // The try starts only after a permit is held, so the release in finally is matched by
        // exactly one acquire. The earlier returns happen before any acquire.
        try {
            // These headers are set before the handler runs, so they are also present when the
            // handler writes the response itself.
            if (nocache) {
                response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                response.setDateHeader("Expires", 0);
            }

            String body;
            // On a miss, the handler runs and a non-null body is stored. A null body is never
            // cached, so the next request with the same key calls the handler again. A hit returns
            // the same body to every request whose key is equal.
            if (cache != null && cacheKeyGen != null) {
                Object key = cacheKeyGen.getKey(ctx);
                body = cache.getIfPresent(key);
                if (body == null) {
                    body = handleAndRender(ctx, response);
                    if (body != null) {
                        cache.put(key, body);
                    }
                }
            } else {
                body = handleAndRender(ctx, response);
            }

            // The handler may already have committed the response by writing to it directly; in
            // that case the rendered body is not written.
            if (body != null && !response.isCommitted()) {
                write(ctx, response, body);
            }
        } catch (IllegalArgumentException e) {
            LOG.debugf("Bad request for route \"%s\"", path, e);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOG.errorf("Error servicing route \"%s\"", path, e);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
        } finally {
            concurrency.release();
        }
    }

    private @Nullable String handleAndRender(RequestContext ctx, HttpServletResponse response) throws Exception {
        // The session is set just before the handler runs and removed in finally, so a thread
        // reused for a later request never sees a stale session.
        CURRENT_SESSION.set(findSession(ctx));
        try {
            Object result = handler.handle(ctx, response);
            return result == null ? null : renderer.render(result);
        } finally {
            CURRENT_SESSION.remove();
        }
    }

    private static @Nullable WebUiSession findSession(RequestContext ctx) {
        WebUiSessionManager sessions = ctx.getGatewayContext().getWebResourceManager().getWebSessionManager();
        if (sessions == null) {
            return null;
        }
        // A session that is found but not valid is treated the same as no session.
        return sessions.findSession(ctx).filter(WebUiSession::isValid).orElse(null);
    }

    /**
     * Any strategy that grants access lets the request through (a session, an API token or a
     * security zone). Otherwise one FORBIDDEN answers 403, and else 401 with the WWW-Authenticate
     * headers of the strategies that offer one.
     */
    private boolean checkAccess(RequestContext ctx, HttpServletResponse response) throws IOException {
        // Strategies are asked in list order, and the first GRANTED returns at once without asking
        // the rest. Example: with [UNAUTHORIZED, FORBIDDEN], the first adds its header and the
        // answer is 403. An empty list answers 401 with no WWW-Authenticate header.
        boolean forbidden = false;
        for (AccessControlStrategy strategy : accessControlStrategies) {
            RouteAccess access = strategy.canAccess(ctx);
            if (access == RouteAccess.GRANTED) {
                return true;
            } else if (access == RouteAccess.UNAUTHORIZED) {
                strategy.getWwwAuthenticateHeader(ctx).ifPresent(header -> response.addHeader("WWW-Authenticate", header));
            } else {
                forbidden = true;
            }
        }
        response.sendError(forbidden ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }

    /**
     * A request whose body has a content type must have one of the accepted types.
     */
    private boolean isAcceptedType(RequestContext ctx) {
        String requestType = ctx.getRequest().getContentType();
        // A request with no body type, such as a plain GET, is always accepted.
        if (requestType == null || requestType.isBlank()) {
            return true;
        }
        MediaType mediaType;
        try {
            // A Content-Type that cannot be parsed is treated as not accepted, so service answers
            // 415.
            mediaType = MediaType.parse(requestType);
        } catch (IllegalArgumentException e) {
            return false;
        }
        MediaType withoutParameters = mediaType.withoutParameters();
        for (MediaType accepted : acceptedTypes) {
            if (withoutParameters.is(accepted.withoutParameters())) {
                return true;
            }
        }
        return false;
    }

    private boolean clientAcceptsGzip(RequestContext ctx) {
        String acceptEncoding = ctx.getRequest().getHeader("Accept-Encoding");
        // This is a case-insensitive substring check, so any mention of "gzip", for example "GZIP,
        // deflate", counts.
        return acceptEncoding != null && acceptEncoding.toLowerCase().contains("gzip");
    }

    private void write(RequestContext ctx, HttpServletResponse response, String body) throws IOException {
        response.setContentType(contentType);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

        if (gzip && clientAcceptsGzip(ctx)) {
            response.setHeader("Content-Encoding", "gzip");
            // The whole body is compressed into memory first, so the compressed size is known and
            // Content-Length can be set.
            if (gzipWithContentLength) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(compressed)) {
                    gz.write(bytes);
                }
                response.setContentLength(compressed.size());
                compressed.writeTo(response.getOutputStream());
            } else {
                OutputStream out = response.getOutputStream();
                // Streamed path: no Content-Length is sent. finish writes the gzip trailer without
                // closing the servlet output stream.
                GZIPOutputStream gz = new GZIPOutputStream(out);
                gz.write(bytes);
                gz.finish();
            }
        } else {
            // The length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        }
    }

    private static void sendError(HttpServletResponse response, int status, @Nullable String message) throws IOException {
        // Once the response is committed its status cannot change, and calling sendError would
        // throw IllegalStateException, so the error is dropped.
        if (response.isCommitted()) {
            return;
        }
        if (message == null) {
            response.sendError(status);
        } else {
            response.sendError(status, message);
        }
    }

    @Override
    public String toString() {
        // The method followed by the path pattern, for example "GET /users/:id".
        return method + " " + path;
    }
}
