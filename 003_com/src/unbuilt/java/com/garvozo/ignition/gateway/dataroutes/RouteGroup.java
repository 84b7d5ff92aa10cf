package com.garvozo.ignition.gateway.dataroutes;

import java.util.concurrent.TimeUnit;

/**
 * Entry point for declaring routes; a route exists only once mount() is called on the mounter
 * returned by newRoute.
 */
public interface RouteGroup {

    /**
     * Content types to pass to RouteMounter.type; when type is never called, the route uses
     * TYPE_TEXT_HTML.
     */
    String TYPE_PLAIN_TEXT = "text/plain";
    String TYPE_JSON       = "application/json";
    String TYPE_XML        = "text/xml";
    String TYPE_TEXT_HTML  = "text/html";
    String TYPE_TEXT_CSS   = "text/css";
    String TYPE_IMG_SVG_XML   = "image/svg+xml";
    String TYPE_ZIP        = "application/zip";

    /**
     * Returns a mounter for one route; nothing chained on it takes effect until mount() is called.
     */
    RouteMounter newRoute(String route);


    /**
     * Chainable settings for a single route; the setters return a mounter so the calls can be
     * chained, and mount() ends the chain.
     */
    interface RouteMounter {

        /**
         * Signal that this route should only respond to the provided {@link HttpMethod}.
         * <p>
         * If not provided, requests of all methods will be permitted access. Whether<br/>
         * the {@link RouteHandler} acts differently on different methods is unknown,<br/>
         * but it will be aware of the method via the {@link HttpServletRequest} it<br/>
         * is passed.
         */
        RouteMounter method(HttpMethod method);

        /**
         * Signal that the {@link RouteHandler} will receive a response with a content type
         * matching one of the constants provided on this interface. If not provided, this<br/>
         * defaults to <code>TYPE_TEXT_HTML</code>. This value will be set on the {@link HttpServletResponse}
         * passed to {@link RouteHandler RouteHandlers.}
         */
        RouteMounter type(String contentType);

        /**
         * The heart of the route! The function that handles the actual work. The return value of the
         * {@link RouteHandler} is then pushed through a {@link ResponseRenderer} chain, and the result of that<br/>
         * is delivered to the client. If not provided, the request will terminate before the chain starts.
         * <p>
         * {@link RouteHandler RouteHandlers} may set attributes on the {@link HttpServletResponse},
         * but may not write directly to the {@link java.io.Writer}. If that is what you want to do,
         * do not use this mechanism!
         */
        RouteMounter handler(RouteHandler handler);

        /**
         * Call to provide a single renderer that will be run on the response from the {@link RouteHandler}.
         * <p>
         * <em>Beware! It is very important that you account for the widest possible range of resulting
         * objects in your RouteHandlers! A renderer expecting a String response from the handler should <br/>
         * still account for, say, a null. In a case where no renderers are provided, the handler's
         * return object is not touched except to convert it to a String.</em>
         */
        RouteMounter renderer(ResponseRenderer renderer);

        /**
         * Enforces some set of conditions upon {@link RequestContext}s prior to calling {@link RouteHandler#handle(RequestContext, HttpServletResponse)}.
         * <p>
         * If provided as null, the default implementation will send a 403 if {@link RouteAccessControl#canAccess(RequestContext)} returns
         * false. This is probably sufficient in almost every case.
         * <p>
         * You may also provide an {@link AccessCombinerAllRequired} or {@link AccessCombinerAnyRequired} as
         * an argument. Both allow you to specify an arbitrary set of individual {@link RouteAccessControl}s to
         * be evaluated in a combining operation.
         */
        RouteMounter restrict(RouteAccessControl access);

        /**
         * Constrain the number of incoming concurrent requests (handle thread concurrency) that are
         * allowed in. Incoming connections that exceed the specified limits, both on queue size and
         * free threads, will be rejected with a 503 error, or a {@link RejectedExecutionException}
         * caught by the Gateway
         *
         * @param concurrent The maximum number of incoming requests that will be handled at once.
         * @param queue      The maximum number of requests that will be queued before additional requests
         *                   are rejected.
         * @return This object, for chaining calls
         */
        RouteMounter concurrency(int concurrent, int queue);

        /**
         * Adds a simple, time based caching layer in front of the route that will cache a response
         * under the canonical path of the route. Thus any requests having the same route will hit the
         * cache, and will spend no time whatsoever in the {@link RouteHandler}. Be carefuly caching
         * routes that directly show dynamic data from a device!
         *
         * @param expires the number of time units before invalidation
         * @param unit    the unit of time
         */
        default RouteMounter cache(long expires, TimeUnit unit) {
            // A constant empty key means every request to the route shares one cache entry,
            // whatever its query parameters; use the three-argument form to keep variants apart.
            return cache(expires, unit, req -> "");
        }

        /**
         * Adds a simple, time based caching layer in front of the route that will cache a response
         * under the canonical path of the route. Thus any requests having the same route will hit the
         * cache, and will spend no time whatsoever in the {@link RouteHandler}. Be carefuly caching
         * routes that directly show dynamic data from a device!
         *
         * @param expires     the number of time units before invalidation
         * @param unit        the unit of time
         * @param keyFunction a key function that will map completely unique keys to variant responses
         *                    of the route. For example, request having an additional query parameter
         *                    may be treated as a different key where otherwise they'd all be cached to the same
         */
        RouteMounter cache(long expires, TimeUnit unit, CacheKeyGen keyFunction);

        /**
         * Prevent automatic caching behavior, if on
         */
        RouteMounter nocache();

        /**
         * If enabled, and support for this by the underlying Jetty instance is also enabled,
         * responses that exceed a certain size will be automatically gzip'd. Note that you are
         * responsible for seeing that the request supports gzip responses. All commons HTTP clients
         * set this by default, so you need not worry in most case, but just be aware that if this is
         * on, your route may respond with a gzipped entity that needs to be unzipped before utilization.
         */
        RouteMounter gzip();

        /**
         * If enabled, and support for this by the underlying Jetty instance is also enabled,
         * responses that exceed a certain size will be automatically gzip'd. Note that you are
         * responsible for seeing that the request supports gzip responses. All commons HTTP clients
         * set this by default, so you need not worry in most case, but just be aware that if this is
         * on, your route may respond with a gzipped entity that needs to be unzipped before utilization.
         */
        RouteMounter gzip(boolean enableGzip);

        /**
         * Buttons up the route, then signals DataRoutesManager to publish this route
         * to servlets such that it can be reached by requests arriving at the configured<br/>
         * path.
         */
        void mount();
    }

    /**
     * Separates cache entries within one route: requests that produce equal keys receive the same
     * cached response until it expires.
     */
    @FunctionalInterface
    interface CacheKeyGen {

        /**
         * Must depend only on the request features that change the response; a per-request value
         * such as a timestamp would stop any request from hitting the cache.
         */
        Object getKey(RequestContext context);
    }
}
