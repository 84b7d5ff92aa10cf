/*
 * Collects routes built through a fluent mounter and routes each incoming request to one of them.
 * A caller gets a mounter from newRoute, sets options on it, and calls mount, which checks the
 * options and appends a Route to the group's list. service then picks a route by HTTP method and
 * path, tags the log context with that route's path while it runs, and otherwise answers 404. The
 * constructor is package-private, and RouteServlet.createRouteGroup makes instances as anonymous
 * subclasses that supply shutdown.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

/**
 * A group of routes; requests are dispatched to the first mounted route matching method and path.
 */
public abstract class RouteGroupImpl implements RouteGroup {

    /**
     * Built from getClass(), so for the anonymous subclasses the logger takes the subclass's name.
     */
    LoggerEx log = LoggerEx.newBuilder().build(getClass());

    // Routes are matched in the order that they're added.
    private final List<Route> routes = new ArrayList<>();

    /**
     * Each call yields a fresh mounter, and the group gains no route until that mounter's mount
     * succeeds.
     */
    @Override
    public RouteMounter newRoute(String path) {
        return new RouteMounterImpl(path);
    }

    RouteGroupImpl() {}

    public int getSize() {
        return routes.size();
    }

    public abstract void shutdown();

    /**
     * The path here is what remains after RouteServlet strips its prefix and group key, so a
     * request for /data/status/foo arrives as /foo.
     */
    void service(RequestContext ctx, HttpServletResponse response)
            throws ServletException, IOException {

        String path = ctx.getPath();
        HttpMethod method = ctx.getMethod();

        Route matchingRoute = findMatchingRoute(method, path);
        if (matchingRoute != null) {
            MDC.put("route-path", matchingRoute.getPath());

            try {
                log.tracef("Route match found. method=\"%s\", route-path=\"%s\", request-path=\"%s\"",
                        method, matchingRoute.getPath(), path);
                matchingRoute.service(ctx, response);
            } finally {
                // Removed in finally so an exception from the handler does not leave route-path in
                // this thread's log context for later requests.
                MDC.remove("route-path");
            }
        } else {
            log.tracef("No route match found. method=\"%s\", request-path=\"%s\"",
                    method, path);
            // Also reached when a route's path matches but its method differs, so a wrong method
            // gets 404 here.
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "No route match for path: " + path);
        }
    }

    private Route findMatchingRoute(HttpMethod method, String path) {
        // Scans in mount order and takes the first route passing both checks, so when two GET
        // routes both match a path, the one mounted earlier wins.
        return routes.stream()
                .filter(r -> r.getMethod() == method)
                .filter(r -> r.pathMatches(path))
                .findFirst().orElse(null);
    }


    private class RouteMounterImpl implements RouteMounter {

        private final String path;

        // Default values, other than path, for Route parameters.
        private HttpMethod method = HttpMethod.GET;
        /**
         * These defaults apply when a setter is never called, so a route mounted with only a
         * handler serves GET as text/plain, renders with toString and allows every request.
         */
        private String contentType = "text/plain";
        private RouteHandler handler = null;
        private ResponseRenderer renderer = Object::toString;
        private RouteAccessControl accessControl = r -> true;
        private int concurrencyLimit = 5; // concurrency: maximum number of concurrent executions per route
        private int concurrencyWait = 2000; // wait: how long to wait (ms) when at concurrency limit
        private boolean nocache = false;

        // gzip
        private boolean gzip = false;
        private boolean gzipWithContentLength = false;

        // cache parameters
        boolean cacheEnabled;
        long cacheTime;
        TimeUnit cacheTimeUnit;
        CacheKeyGen cacheKeyGen;

        private RouteMounterImpl(String path) {
            this.path = path;
        }

        @Override
        public RouteMounter method(HttpMethod method) {
            this.method = method;
            return this;
        }

        @Override
        public RouteMounter type(String contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public RouteMounter handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public RouteMounter renderer(ResponseRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        @Override
        public RouteMounter restrict(RouteAccessControl accessControl) {
            this.accessControl = accessControl;
            return this;
        }

        @Override
        public RouteMounter nocache() {
            this.nocache = true;
            return this;
        }

        /**
         * A limit below 1 throws, while a negative wait is clamped to 0, so concurrency(3, -50)
         * gives limit 3 and wait 0.
         */
        public RouteMounter concurrency(int concurrencyLimit, int concurrencyWait) {
            if (concurrencyLimit < 1) {
                throw new IllegalArgumentException("Concurrency level must be at least 1");
            }
            this.concurrencyLimit = concurrencyLimit;
            this.concurrencyWait = Math.max(0, concurrencyWait);
            return this;
        }

        /**
         * The arguments are not checked here; mount rejects bad ones later.
         */
        public RouteMounter cache(long time, TimeUnit timeUnit, CacheKeyGen keyGen) {
            cacheEnabled = true;
            cacheTime = time;
            cacheTimeUnit = timeUnit;
            cacheKeyGen = keyGen;
            return this;
        }

        /**
         * Shortcut to enable gzip without forcing content-length.
         */
        public RouteMounter gzip() {
            return gzip(false);
        }

        /**
         * Use a gzip response stream.
         *
         * @param withContentLength whether content-length should be set on the gzipped response
         * @return this mounter
         */
        public RouteMounter gzip(boolean withContentLength) {
            gzip = true;
            gzipWithContentLength = withContentLength;
            return this;
        }

        @Override
        public void mount() {

            if (StringUtils.isBlank(path)) {
                throw new IllegalArgumentException("Path may not be blank.");
            }
            if (handler == null) {
                throw new IllegalArgumentException("Handler must be specified.");
            }
            if (renderer == null) {
                throw new IllegalArgumentException("Renderer must be specified.");
            }
            if (accessControl == null) {
                throw new IllegalArgumentException("Access controller must be specified.");
            }

            // Cache fields are checked only when cache() was called, and then a time of 0 still
            // fails, as does a null unit or key generator.
            if (cacheEnabled) {
                if (cacheTime < 1) {
                    throw new IllegalArgumentException("Cache time must be positive");
                } else if (cacheTimeUnit == null) {
                    throw new IllegalArgumentException("No cache time unit specified.");
                } else if (cacheKeyGen == null) {
                    throw new IllegalArgumentException("No cache key generator specified.");
                }
            }

            // Each call appends a new Route built from the current settings, so mounting the same
            // mounter twice adds two routes.
            routes.add(new Route(method, path, contentType,
                    handler, renderer, accessControl,
                    concurrencyLimit, concurrencyWait,
                    cacheEnabled, cacheTime, cacheTimeUnit, cacheKeyGen,
                    nocache, gzip, gzipWithContentLength));
        }
    }
}
