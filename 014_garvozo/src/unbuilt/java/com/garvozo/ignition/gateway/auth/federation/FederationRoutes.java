package com.garvozo.ignition.gateway.auth.federation;

import com.google.common.base.Utf8;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.auth.redirect.FormClientRedirect;
import com.garvozo.ignition.common.auth.redirect.WindowLocationClientRedirect;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManagerException;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection.WebAuthCallback;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection.WebAuthResponseHandler;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState.Builder;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FederationRoutes {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.FederationRoutes");

    /**
     * The URIs built below assume these routes are reachable under "/data/federate/", so this key
     * must match the group the routes are mounted under.
     */
    public static final String ROUTE_GROUP_KEY = "federate";

    /**
     * Each callback is registered for both GET and POST, so the IdP may answer through the query
     * string or a form post. Each session-checked route has a "/bridge" twin without the check,
     * which the form rendered by CrossSiteRouteHandler submits to.
     */
    public void mount(@Nonnull RouteGroup routes) {
        // the callback by the IdP
        routes.newRoute("/callback/:type")
            .method(HttpMethod.GET)
            .handler(new CrossSiteRouteHandler(this::callback))
            .nocache()
            .mount();

        // POST variant: the form body is read once, either by toHttpRequest or by the bridge form
        // builder, depending on whether a session exists.
        routes.newRoute("/callback/:type")
            .method(HttpMethod.POST)
            .handler(new CrossSiteRouteHandler(this::callback))
            .nocache()
            .mount();

        // the same callback, re-submitted by the page CrossSiteRouteHandler renders when no session exists
        routes.newRoute("/callback/:type/bridge")
            .method(HttpMethod.GET)
            .handler(this::callback)
            .nocache()
            .mount();

        // Target of the bridge form for POSTed callbacks; it runs callback directly, so no second
        // form is rendered even if a session is still absent.
        routes.newRoute("/callback/:type/bridge")
            .method(HttpMethod.POST)
            .handler(this::callback)
            .nocache()
            .mount();

        // broker routes let desktop and mobile clients use the gateway as a central callback URI
        routes.newRoute("/broker/redirect")
            .method(HttpMethod.GET)
            .handler(this::brokerRedirect)
            .nocache()
            .mount();

        // Serves an HTML page that sends the browser to the next stored loopback URL; the
        // relay_state path segment selects the cache entry.
        routes.newRoute("/broker/chunk/:relay_state")
            .method(HttpMethod.GET)
            .type("text/html")
            .handler(new CrossSiteRouteHandler(this::brokerChunk))
            .nocache()
            .mount();

        // Bridge twin of the chunk route, reached through the form that CrossSiteRouteHandler
        // renders when the request has no session.
        routes.newRoute("/broker/chunk/:relay_state/bridge")
            .method(HttpMethod.GET)
            .type("text/html")
            .handler(this::brokerChunk)
            .nocache()
            .mount();
    }


    // When the request arrives without a session attached, we assume we need to break out
    // and re-submit the request to the matching "/bridge" route via an HTML form.
    private static class CrossSiteRouteHandler implements RouteHandler {
        /**
         * Wrapped route handler; it runs only when the request already has a session.
         */
        private final RouteHandler handler;

        private CrossSiteRouteHandler(RouteHandler handler) {
            this.handler = handler;
        }

        @Override
        public Object handle(RequestContext req, HttpServletResponse res) throws IOException {
            HttpServletRequest httpServletRequest = req.getRequest();
            // Passing false only looks up a session and never creates one; creating one here would
            // make every request look as if it had a session.
            HttpSession httpSession = httpServletRequest.getSession(false);
            if (httpSession != null) {
                try {
                    return handler.handle(req, res);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    LogUtil.logOncePerMinute(
                        LOG,
                        org.apache.log4j.Level.ERROR,
                        org.apache.log4j.Level.DEBUG,
                        "Unexpected problem invoking route handler",
                        e
                    );
                    return error(res, 500);
                }
            }
            HttpMethod method = req.getMethod();
            URI relativeRequestUri = req.getRelativeRequestUri();
            String path = relativeRequestUri.getPath();
            // Example: "/data/federate/callback/oidc" becomes
            // "/data/federate/callback/oidc/bridge", and a path ending in "/x/" becomes
            // "/x/bridge" without a double slash.
            if (StringUtils.endsWith(path, "/")) {
                path = path + "bridge";
            } else {
                path = path + "/bridge";
            }

            URI action;
            URLEncodedData data;
            // For POST the action keeps the original query string and the form fields come from
            // the URL-encoded body. For GET the query is dropped from the action, because its
            // parameters are re-sent as form fields instead.
            if (HttpMethod.POST.equals(method)) {
                try {
                    action = new URIBuilder(relativeRequestUri).setPath(path).build();
                } catch (URISyntaxException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debugf(
                            "Unable to build HTTP POST action URI from relativeRequestUri '%s' and path '%s'",
                            relativeRequestUri,
                            path
                        );
                    } else {
                        LogUtil.logOncePerMinute(
                            LOG,
                            org.apache.log4j.Level.ERROR,
                            org.apache.log4j.Level.DEBUG,
                            "Unable to build HTTP POST action URI",
                            e
                        );
                    }
                    return error(res, 500);
                }
                // The body is consumed here, so only the form, not the wrapped handler, sees it on
                // this request.
                String requestBody = req.readBody();
                data = URLEncodedData.parse(requestBody);
            } else {
                try {
                    action = new URIBuilder(relativeRequestUri).setPath(path).setCustomQuery(null).build();
                } catch (URISyntaxException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debugf(
                            "Unable to build HTTP GET action URI from relativeRequestUri '%s' and path '%s'",
                            relativeRequestUri,
                            path
                        );
                    } else {
                        LogUtil.logOncePerMinute(
                            LOG,
                            org.apache.log4j.Level.ERROR,
                            org.apache.log4j.Level.DEBUG,
                            "Unable to build HTTP GET action URI",
                            e
                        );
                    }
                    return error(res, 500);
                }
                // GET parameters come from the query of the relative request URI.
                data = URLEncodedData.parse(relativeRequestUri);
            }
            String clientRedirectHtml = FormClientRedirect.builder()
                .setTitle("IdP Authentication")
                .setAction(action)
                .setMethod(method.toString())
                .setParameters(data.getAll())
                .build()
                .toHtml();
            res.setContentType("text/html");
            // The length is given in UTF-8 bytes rather than chars, because non-ASCII characters
            // take more than one byte.
            res.setContentLength(Utf8.encodedLength(clientRedirectHtml));
            PrintWriter writer = res.getWriter();
            writer.println(clientRedirectHtml);
            // Null tells the route layer the response was already written.
            return null;
        }
    }

    @Nullable
    private static Void error(@Nonnull HttpServletResponse response, int code) throws IOException {
        response.sendError(code);
        return null;
    }

    @Nonnull
    private static HttpRequest toHttpRequest(@Nonnull RequestContext requestContext) throws IOException {
        HttpServletRequest httpServletRequest = requestContext.getRequest();
        URI requestUri = requestContext.getRequestUri();

        ImmutableMultimap.Builder<String, String> headersBuilder = ImmutableMultimap.builder();
        for (Enumeration<String> headerNames = httpServletRequest.getHeaderNames(); headerNames.hasMoreElements(); ) {
            String headerName = headerNames.nextElement();
            for (Enumeration<String> headerValues = httpServletRequest.getHeaders(headerName); headerValues.hasMoreElements(); ) {
                String headerValue = headerValues.nextElement();
                headersBuilder.put(headerName, headerValue);
            }
        }
        ImmutableMultimap<String, String> headers = headersBuilder.build();

        // Reading the body consumes it, so callback calls this once and passes the resulting
        // HttpRequest to both the adapter and the response handler.
        String entity = requestContext.readBody();

        return new HttpRequest(requestUri, headers, entity);
    }

    @Nonnull
    private static URI parseErrorUri(
        @Nonnull String state
    ) throws InvalidJwtException, URISyntaxException {
        JwtClaims jwtClaims = AuthUtil.deserializeJwt(state);
        String uri = (String) jwtClaims.getClaimValue("uri");
        return new URI(uri);
    }

    @Nullable
    private Void callback(
        @Nonnull RequestContext req,
        @Nonnull HttpServletResponse res
    ) throws IOException {
        // "type" is the ":type" path segment, e.g. "oidc" for "/callback/oidc".
        String type = req.getParameter("type");
        if (StringUtils.isBlank(type)) {
            LOG.debug("'type' parameter is missing from the request");
            return error(res, 400);
        }

        // An unknown type answers 404 before the request body is read.
        Optional<WebAuthStrategyAdapter> optWebAuthStrategyAdapter = req
            .getGatewayContext()
            .getWebAuthStrategyAdapter(type);
        if (optWebAuthStrategyAdapter.isEmpty()) {
            LOG.debugf("No such web auth strategy adapter registered for the given type '%s'", type);
            return error(res, 404);
        }
        WebAuthStrategyAdapter webAuthStrategyAdapter = optWebAuthStrategyAdapter.get();

        HttpRequest httpRequest = toHttpRequest(req);

        final String state;
        try {
            // The adapter decides where the state sits in the IdP response, such as a query or
            // body parameter; a failure here answers 400.
            state = webAuthStrategyAdapter.parseState(httpRequest);
        } catch (WebAuthStrategyAdapterException e) {
            LogUtil.logOncePerMinute(
                LOG,
                org.apache.log4j.Level.ERROR,
                org.apache.log4j.Level.DEBUG,
                "Unable to parse relay state",
                e
            );
            return error(res, 400);
        }

        // remove makes each registered callback single-use: a replay with the same state finds
        // nothing and takes the error-URI branch below.
        Optional<WebAuthCallback> optWebAuthCallback = WebAuthRequestCollection.getOrCreate(req).remove(state);

        final URI redirectUri;
        if (optWebAuthCallback.isEmpty()) {
            // The session could be missing for a variety of reasons (i.e. it timed out).
            // Attempt to grab the returnTo URI from the relay state data.
            try {
                redirectUri = parseErrorUri(state);
            } catch (Exception e) {
                LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
                return error(res, 400);
            }
        } else {
            WebAuthCallback webAuthCallback = optWebAuthCallback.get();
            WebAuthResponseHandler handler = webAuthCallback.handler;
            // Pairs the IdP's raw response with the WebAuthState saved when the request was
            // registered.
            WebAuthResponseContext webAuthResponseContext = new WebAuthResponseContext(
                httpRequest,
                webAuthCallback.webAuthState
            );
            try {
                redirectUri = handler.handle(req, webAuthResponseContext);
            } catch (Exception e) {
                LogUtil.logOncePerMinute(
                    LOG,
                    org.apache.log4j.Level.ERROR,
                    org.apache.log4j.Level.DEBUG,
                    "Unable to handle response",
                    e
                );
                return error(res, 500);
            }
        }
        // Both branches assign redirectUri, so every path that gets here redirects the browser.
        res.sendRedirect(redirectUri.toString());
        return null;
    }

    private static class BrokerWebAuthResponseHandler implements WebAuthResponseHandler {
        /**
         * Upper bound, in characters, on each loopback URL built by handlePost.
         */
        static final int MAX_URL_LEN = 2048;

        private static final String SCHEME = "http";

        private static final String HOST = "127.0.0.1";

        private final int port;

        private final String state;

        private BrokerWebAuthResponseHandler(@Nonnull String port, @Nonnull String state) {
            // Parsed when the handler is created, so a non-numeric port throws
            // NumberFormatException then.
            this.port = Integer.parseInt(port);
            this.state = state;
        }

        @Nonnull
        private URI handleGet(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws URISyntaxException {
            URI requestUri = webAuthResponseContext.httpRequest.getUri();

            URLEncodedData urlEncodedData = URLEncodedData.parse(requestUri);

            URI mobileAuthUri = new URIBuilder()
                .setScheme(SCHEME)
                .setHost(HOST)
                .setPort(port)
                .setPath('/' + state + requestContext.getRequest().getRequestURI())
                .build();

            return urlEncodedData.toUri(mobileAuthUri);
        }

        // The POSTed IdP response is base64url-encoded and handed to the local client in URLs of at most
        // MAX_URL_LEN characters, split into several chunks when it doesn't fit into one.
        @Nonnull
        private URI handlePost(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws URISyntaxException {
            HttpRequest httpRequest = webAuthResponseContext.httpRequest;

            // A missing body becomes an empty string, which yields a single URL with an empty "d".
            String decodedEntity = httpRequest.getEntity().orElse("");
            byte[] decodedBytes = decodedEntity.getBytes(UTF_8);

            // The URL-safe alphabet without padding uses only unreserved characters, so URIBuilder
            // adds no escapes and the character counts below equal the lengths they add to the
            // URL.
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            byte[] encodedBytes = encoder.encode(decodedBytes);
            String encodedEntity = new String(encodedBytes, UTF_8);

            URI prefix = new URIBuilder()
                .setScheme(SCHEME)
                .setHost(HOST)
                .setPort(port)
                .setPath("/chunk")
                .addParameter("s", state)
                .build();

            // The single-URL form, with t=1 and the whole entity as "d", used whenever it fits or
            // chunking is abandoned.
            URI full = new URIBuilder(prefix).addParameter("t", "1").addParameter("d", encodedEntity).build();

            int fullLength = full.toString().length();

            // The browser is sent to brokerChunk, which serves the stored URLs one per request.
            URI redirectUri = URI.create(format("/data/%s/broker/chunk/%s", FederationRoutes.ROUTE_GROUP_KEY, state));

            ChunkedWebAuthResponseCollection chunkedWebAuthResponses = ChunkedWebAuthResponseCollection.getOrCreate(
                requestContext
            );
            // Fits: the full URL is stored as the first response, with the whole entity as the
            // remaining data.
            if (fullLength <= MAX_URL_LEN) {
                chunkedWebAuthResponses.newChunkedWebAuthResponse(
                    state,
                    prefix,
                    encodedEntity,
                    encodedEntity.length(),
                    full
                );
                return redirectUri;
            }

            // t is sized with Integer.MAX_VALUE, its widest decimal form, so the overhead measured
            // here is at least that of the real first URL, whose count is not yet known.
            String partialUriPrefix = new URIBuilder(prefix)
                .addParameter("t", Integer.toString(Integer.MAX_VALUE))
                .addParameter("d", "")
                .toString();
            int partialUriPrefixLength = partialUriPrefix.length();

            // Example: if the prefix with t and an empty d is 110 characters, the first chunk may
            // hold 1938 characters of data.
            int firstChunkLength = MAX_URL_LEN - partialUriPrefixLength;
            // When the overhead alone reaches MAX_URL_LEN, e.g. because of a very long state, the
            // single full URL is stored even though it is over the limit.
            if (firstChunkLength < 1) {
                LOG.warnf("Giving up on chunking the IdP response. URL length without data is '%d'", partialUriPrefixLength);
                chunkedWebAuthResponses.newChunkedWebAuthResponse(
                    state,
                    prefix,
                    encodedEntity,
                    encodedEntity.length(),
                    full
                );
                return redirectUri;
            }

            int encodedEntityLength = encodedEntity.length();
            firstChunkLength = java.lang.Math.min(firstChunkLength, encodedEntityLength);

            String firstChunk = encodedEntity.substring(0, firstChunkLength);

            // The whole entity fits in the first chunk, so the single full URL is stored as in the
            // fitting case.
            if (firstChunkLength == encodedEntityLength) {
                // short-circuit
                chunkedWebAuthResponses.newChunkedWebAuthResponse(
                    state,
                    prefix,
                    encodedEntity,
                    encodedEntity.length(),
                    full
                );
                return redirectUri;
            }

            String remainingEncodedEntity = encodedEntity.substring(firstChunkLength);
            int remainingEncodedEntityLength = remainingEncodedEntity.length();

            // Later URLs carry no "t", so their overhead is only the prefix plus an empty "d".
            String remainingPartialUriPrefix = new URIBuilder(prefix)
                .addParameter("d", "")
                .toString();
            int remainingPartialUriPrefixLength = remainingPartialUriPrefix.length();

            // Ceiling division. Example: 5000 remaining characters with 1940 per chunk give
            // quotient 2 and remainder 1120, so 3 more chunks and 4 in total.
            int remainingChunkLen = MAX_URL_LEN - remainingPartialUriPrefixLength;
            int quotient = remainingEncodedEntityLength / remainingChunkLen;
            int remainder = remainingEncodedEntityLength % remainingChunkLen;
            int remainingChunkCount = quotient + (remainder > 0 ? 1 : 0);
            int totalChunkCount = remainingChunkCount + 1;

            // The first URL announces the total count in "t", so the client knows how many chunk
            // URLs will follow.
            URI first = new URIBuilder(prefix)
                .addParameter("t", Integer.toString(totalChunkCount))
                .addParameter("d", firstChunk)
                .build();

            // The cache returns `first` on the first brokerChunk request, then slices the
            // remaining data by remainingChunkLen on each later one.
            chunkedWebAuthResponses.newChunkedWebAuthResponse(
                state,
                prefix,
                remainingEncodedEntity,
                remainingChunkLen,
                first
            );
            return URI.create(format("/data/%s/broker/chunk/%s", FederationRoutes.ROUTE_GROUP_KEY, state));
        }

        @Override
        @Nonnull
        public URI handle(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws Exception {
            // Dispatches on the callback's HTTP method: a GET relays the query, a POST relays the
            // body. Any other method throws, which callback turns into a 500.
            HttpMethod httpMethod = requestContext.getMethod();
            switch (httpMethod) {
                case GET:
                    return handleGet(requestContext, webAuthResponseContext);
                case POST:
                    return handlePost(requestContext, webAuthResponseContext);
                default:
                    throw new UnsupportedOperationException(format("Unsupported HTTP method '%s'", httpMethod));
            }
        }
    }

    private static boolean validIdpUri(String authRedirect, URI authRequest, String port) {
        // verify this is a valid redirect from IdP we generated by ourselves, or a mobile app
        URI redirect = URI.create(authRedirect);
        boolean matchesAuthRequest =
            redirect.getScheme().equals(authRequest.getScheme()) &&
            redirect.getHost().equals(authRequest.getHost()) &&
            redirect.getPort() == authRequest.getPort();

        // For mobile, redirect target should be "http://127.0.0.1:port"
        boolean matchesMobileRedirect =
            (
                BrokerWebAuthResponseHandler.SCHEME.equals(redirect.getScheme()) &&
                BrokerWebAuthResponseHandler.HOST.equals(redirect.getHost()) &&
                Integer.parseInt(port) == redirect.getPort()
            );

        return matchesAuthRequest || matchesMobileRedirect;
    }

    private static URI applyHostIfMissing(@Nonnull URI requestUri, @Nonnull URI uriToApplyTo) throws URISyntaxException {
        // A URI with a non-blank host is returned unchanged.
        if (uriToApplyTo.getHost() != null && !uriToApplyTo.getHost().isBlank()) {
            return uriToApplyTo;
        }

        URLEncodedData urlEncodedData = URLEncodedData.parse(uriToApplyTo);

        URI uri = new URIBuilder()
            .setScheme(requestUri.getScheme())
            .setHost(requestUri.getHost())
            .setPort(requestUri.getPort())
            .setPath(uriToApplyTo.getPath())
            .build();

        return urlEncodedData.toUri(uri);
    }

    @Nullable
    private static Void registerBrokerHandler(
        RequestContext req,
        HttpServletRequest request,
        HttpServletResponse res,
        String app,
        String port,
        String actualIdpUri) throws IOException {
        String state = request.getParameter("state");
        WebAuthResponseHandler handler = new BrokerWebAuthResponseHandler(port, state);
        WebAuthRequestCollection.getOrCreate(req).registerHandler(state, app, handler);
        res.sendRedirect(actualIdpUri);
        return null;
    }

    /**
     * Invoked by the desktop or mobile client. Validates the given IdP URI, registers a handler that relays the IdP
     * response to the client's local port and redirects to the IdP.
     */
    private Object brokerRedirect(
        @Nonnull RequestContext req,
        @Nonnull HttpServletResponse res) throws IdpAdapterManagerException, IOException, URISyntaxException {
        HttpServletRequest request = req.getRequest();
        String port = request.getParameter("port");
        String app = request.getParameter("app");
        // "port" is checked first. If it is absent, the "mobileAuthPort" parameter is used and the
        // app defaults to "perspective". If neither is present, the returned message becomes the
        // response body. With "port" given but no "app", the app defaults to "gateway".
        if (port == null) {
            port = request.getParameter("mobileAuthPort");
            if (port == null) {
                return "SSO on this version of the app is not compatible with the Gateway. Please upgrade your app to newest version.";
            }
            if (app == null) {
                app = "perspective";
            }
        }
        if (app == null) {
            app = "gateway";
        }

        IdpAdapterManager idpAdapterManager = req.getGatewayContext().getIdpAdapterManager();
        String idpName = request.getParameter("idpId");
        URI requestUri = req.getRequestUri();
        // One state builder serves both generation attempts below; the app is passed in and the
        // second argument is null.
        Builder webAuthStateBuilder = WebAuthState.builder(app, null);
        // The expected URI is generated twice, with the last flag false and then true, and the
        // client's URI is accepted if it matches either; only scheme, host and port are compared.
        URI expectedIdpUri = idpAdapterManager.generateWebAuthRequestUri(
            idpName,
            requestUri,
            webAuthStateBuilder,
            false,
            false);
        expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);

        // createBrokerRedirectRequestUri URL-encodes idpUri before URIBuilder encodes it again, so
        // one extra decode is needed here.
        String actualIdpUri = URLDecoder.decode(request.getParameter("idpUri"), UTF_8);
        if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
            return registerBrokerHandler(req, request, res, app, port, actualIdpUri);
        }

        expectedIdpUri = idpAdapterManager.generateWebAuthRequestUri(idpName,
            requestUri,
            webAuthStateBuilder,
            false,
            true);
        expectedIdpUri = applyHostIfMissing(requestUri, expectedIdpUri);
        if (validIdpUri(actualIdpUri, expectedIdpUri, port)) {
            return registerBrokerHandler(req, request, res, app, port, actualIdpUri);
        }
        // Neither form matched; the exception leaves the route handler, because this route is not
        // wrapped by CrossSiteRouteHandler.
        throw new IllegalArgumentException("Invalid Idp URI");
    }

    @Nonnull
    public static URI createWebAuthCallbackUri(@Nonnull String type, @Nonnull URI requestUri) throws URISyntaxException {
        return new URIBuilder()
            .setScheme(requestUri.getScheme())
            .setHost(requestUri.getHost())
            .setPort(requestUri.getPort())
            .setPath(String.format("/data/%s/callback/%s", ROUTE_GROUP_KEY, type))
            .build();
    }

    @Nonnull
    public static URI createBrokerRedirectRequestUri(@Nonnull URI requestUri,
                                                     @Nonnull URI authRequest,
                                                     @Nonnull String name,
                                                     @Nonnull Builder webAuthStateBuilder
    ) throws URISyntaxException {
        String state = webAuthStateBuilder.getState();

        authRequest = applyHostIfMissing(requestUri, authRequest);

        return new URIBuilder()
            .setScheme(requestUri.getScheme())
            .setHost(requestUri.getHost())
            .setPort(requestUri.getPort())
            .setPath(String.format("/data/%s/broker/redirect", ROUTE_GROUP_KEY))
            .setParameter("idpId", name)
            .setParameter("idpUri", URLEncoder.encode(authRequest.toString(), UTF_8))
            .setParameter("state", state)
            .setParameter("app", webAuthStateBuilder.getApp())
            .build();
    }

    /**
     * Per-session store of pending chunked responses, kept as a session attribute and keyed by
     * relay state. Each entry expires two minutes after its last write, and every re-put of the
     * next slice restarts that clock.
     */
    private static class ChunkedWebAuthResponseCollection {
        private static final String SESSION_ATTRIBUTE = "chunked-web-auth-response-collection";


        // Each call to getNextChunk hands out one chunk and stores the rest under the same relay state.
        private class ChunkedWebAuthResponse {
            final URI prefix;

            final String remaining;

            /**
             * Maximum number of data characters placed in "d" on each URL.
             */
            final int chunkLength;

            private ChunkedWebAuthResponse(@Nonnull URI prefix, @Nonnull String remaining, int chunkLength) {
                this.prefix = prefix;
                this.remaining = remaining;
                this.chunkLength = chunkLength;
            }

            /**
             * Returns a URL with the next slice and re-stores the rest under the same key.
             * Example: 5000 remaining with chunkLength 1940 gives 1940 now and stores 3060, then
             * 1940 and stores 1120, then 1120 with nothing stored. The class is non-static, so it
             * reaches the enclosing collection's cache.
             */
            URI getNextChunk(String relayState) {
                String chunk;
                int remainingLength = remaining.length();
                if (chunkLength < remainingLength) {
                    chunk = remaining.substring(0, chunkLength);
                    String nextRemaining = remaining.substring(chunkLength);

                    ChunkedWebAuthResponse nextChunkedWebAuthResponse =
                            new ChunkedWebAuthResponse(prefix, nextRemaining, chunkLength);
                    // The outer getNextChunk already removed this key, so this put is what lets
                    // the next request find the rest.
                    cache.put(relayState, nextChunkedWebAuthResponse);
                } else {
                    // The last slice stores nothing, so a later request falls back to the error
                    // URI.
                    chunk = remaining;
                }

                try {
                    // "d" is appended after the prefix's "s"; later URLs carry no "t".
                    return new URIBuilder(prefix).addParameter("d", chunk).build();
                } catch (URISyntaxException e) {
                    // should be impossible because we built the prefix
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }

            @Override
            public String toString() {
                return new ToStringBuilder(this)
                        .append("prefix", prefix)
                        .append("remaining", remaining)
                        .append("chunkLength", chunkLength)
                        .build();
            }
        }

        /**
         * Wraps a precomputed first URL. The first call returns it unchanged and stores a plain
         * entry holding all of the remaining data, so slicing begins on the second call.
         */
        private class FirstChunkedWebAuthResponse extends ChunkedWebAuthResponse {
            private final URI first;

            private FirstChunkedWebAuthResponse(@Nonnull URI prefix, @Nonnull String remaining, int chunkLength, @Nonnull URI first) {
                super(prefix, remaining, chunkLength);
                this.first = first;
            }

            @Override
            URI getNextChunk(String relayState) {
                ChunkedWebAuthResponse nextChunkedWebAuthResponse =
                        new ChunkedWebAuthResponse(prefix, remaining, chunkLength);
                cache.put(relayState, nextChunkedWebAuthResponse);

                return first;
            }
        }

        private static class ChunkedWebAuthResponseRemovalListener implements RemovalListener<String, ChunkedWebAuthResponse> {
            /**
             * Only logs removals, including the cause, such as expiry, explicit removal or
             * replacement.
             */
            @Override
            public void onRemoval(@Nonnull RemovalNotification<String, ChunkedWebAuthResponse> notification) {
                LOG.debugf("Chunk '%s' was removed. Reason: '%s'", notification, notification.getCause());
            }
        }

        private final Cache<String, ChunkedWebAuthResponse> cache =
                CacheBuilder.newBuilder()
                        .expireAfterWrite(2, TimeUnit.MINUTES)
                        .removalListener(new ChunkedWebAuthResponseRemovalListener())
                        .build();

        /**
         * getSession() creates a session when none exists, so the bridge routes still get a
         * collection to use.
         */
        private static ChunkedWebAuthResponseCollection getOrCreate(RequestContext requestContext) {
            HttpServletRequest httpServletRequest = requestContext.getRequest();
            HttpSession httpSession = httpServletRequest.getSession();
            ChunkedWebAuthResponseCollection chunkedWebAuthResponses =
                    (ChunkedWebAuthResponseCollection) httpSession.getAttribute(SESSION_ATTRIBUTE);
            if (chunkedWebAuthResponses == null) {
                chunkedWebAuthResponses = new ChunkedWebAuthResponseCollection();
                httpSession.setAttribute(SESSION_ATTRIBUTE, chunkedWebAuthResponses);
            }
            return chunkedWebAuthResponses;
        }

        private Optional<URI> getNextChunk(String relayState) {
            // Removing before advancing makes each stored step serve one request; the advanced
            // step re-puts whatever remains.
            ChunkedWebAuthResponse chunkedWebAuthResponse = cache.asMap().remove(relayState);
            if (chunkedWebAuthResponse == null) {
                return Optional.empty();
            }
            return Optional.of(relayState).map(chunkedWebAuthResponse::getNextChunk);
        }

        /**
         * Always stores a FirstChunkedWebAuthResponse, replacing any earlier entry for the same
         * relay state.
         */
        private void newChunkedWebAuthResponse(
                String relayState,
                URI prefix,
                String remaining,
                int chunkLength,
                URI first
        ) {
            FirstChunkedWebAuthResponse firstChunkedWebAuthResponse =
                    new FirstChunkedWebAuthResponse(prefix, remaining, chunkLength, first);
            cache.put(relayState, firstChunkedWebAuthResponse);
        }
    }

    private Object brokerChunk(
            RequestContext req,
            HttpServletResponse res
    ) throws IOException {
        // The ":relay_state" path segment, which equals the state the broker handler was
        // registered under.
        String relayState = req.getParameter("relay_state");
        if (StringUtils.isBlank(relayState)) {
            LOG.debug("'relay_state' parameter is missing from the request");
            return error(res, 400);
        }

        ChunkedWebAuthResponseCollection chunkedWebAuthResponses = ChunkedWebAuthResponseCollection.getOrCreate(req);

        Optional<URI> optionalNextChunk = chunkedWebAuthResponses.getNextChunk(relayState);

        if (optionalNextChunk.isEmpty()) {
            // The chunks expire 2 minutes after being written, and the session could be missing for a variety
            // of reasons (i.e. it timed out). Attempt to grab the returnTo URI from the relay state data.

            final URI redirectUri;
            try {
                redirectUri = parseErrorUri(relayState);
            } catch (Exception e) {
                LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
                return error(res, 400);
            }

            res.sendRedirect(redirectUri.toString());
            return null;
        }

        URI nextChunk = optionalNextChunk.get();

        // The route is declared "text/html", so this returned string becomes the page body.
        return WindowLocationClientRedirect.builder()
                .setTitle("Chunked IdP Authentication")
                .setHref(nextChunk)
                .build()
                .toHtml();
    }

}
