/*
 * Mounts open, uncached gateway routes that run the browser side of an OAuth2 authorization code
 * flow for a named, configured client. Every route goes through an adapter that resolves the
 * client name, rejecting a blank name with 400 and an unknown client with 404, before calling
 * authorize or authorizeCallback. The authorize route consumes a pending request token from the
 * caller's client session. It stores a pending response keyed by a fresh random state and
 * redirects the browser to the authorization server. The callback takes that entry back by state,
 * stores the resulting exchange under another random token and redirects to the originally
 * requested URI with that token. The client session must already hold the pending request under
 * the token before authorize is called, and authorize must run before the callback.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientManager.ManagedOAuth2Client;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSession.PendingOAuth2AuthorizationExchange;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSession.PendingOAuth2AuthorizationRequest;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSession.PendingOAuth2AuthorizationResponse;
import com.garvozo.ignition.gateway.auth.route.CrossSiteRouteHandler;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("NonConstantLogger")
@NullMarked
public final class OAuth2ClientRoutes {

    public static final String ROUTE_GROUP_KEY = "oauth2";

    /**
     * Shared by every handler in this class and passed to the cross-site handlers so that their
     * logging uses the same logger name.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OAuth2ClientRoutes");

    /**
     * Throws rather than doing nothing, so even a reflective instantiation of this static-only
     * holder fails.
     */
    private OAuth2ClientRoutes() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    /**
     * Registers five routes in total, all open access and no-cache. The callback path and its
     * /bridge variant are each mounted for both GET and POST, and all four call the same
     * authorizeCallback. Only the plain callback paths are wrapped in the cross-site check, while
     * the /bridge paths skip it.
     */
    public static void mount(RouteGroup routes) {
        routes.newRoute("/client/:name/authorize")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(OAuth2ClientRouteHandlerAdapter.adapt(OAuth2ClientRoutes::authorize))
            .nocache()
            .mount();

        // GET callback, used when the authorization server returns its parameters in the request
        // URI.
        routes.newRoute("/client/:name/authorize/callback")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(new OAuth2CrossSiteRouteHandler(OAuth2ClientRouteHandlerAdapter.adapt(OAuth2ClientRoutes::authorizeCallback), LOG, "OAuth2 Authorization"))
            .nocache()
            .mount();

        // Same handler as the GET callback, but without the cross-site wrapper.
        routes.newRoute("/client/:name/authorize/callback/bridge")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(OAuth2ClientRouteHandlerAdapter.adapt(OAuth2ClientRoutes::authorizeCallback))
            .nocache()
            .mount();

        // POST is needed for the form_post response mode, where the authorization server submits
        // the parameters as a form body instead of a query.
        routes.newRoute("/client/:name/authorize/callback")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(new OAuth2CrossSiteRouteHandler(OAuth2ClientRouteHandlerAdapter.adapt(OAuth2ClientRoutes::authorizeCallback), LOG, "OAuth2 Authorization"))
            .nocache()
            .mount();

        // POST counterpart of the bridge route, likewise without the cross-site wrapper.
        routes.newRoute("/client/:name/authorize/callback/bridge")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(OAuth2ClientRouteHandlerAdapter.adapt(OAuth2ClientRoutes::authorizeCallback))
            .nocache()
            .mount();
    }

    /**
     * A {@link CrossSiteRouteHandler} which considers the cross-site request to be from the same
     * site if it has an active session for the {@link OAuth2ClientSessionCollection}.
     */
    private static class OAuth2CrossSiteRouteHandler extends CrossSiteRouteHandler {

        private OAuth2CrossSiteRouteHandler(RouteHandler handler, LoggerEx logger, String pageTitle) {
            super(handler, logger, pageTitle);
        }

        /**
         * A request counts as same-site whenever any session collection is found for it, even if
         * that collection has no session for this particular client name.
         */
        @Override
        protected boolean isSameSite(RequestContext request) {
            IgnitionGateway gateway = IgnitionGateway.get();
            OAuth2ClientSessionCollectionManager clientSessionCollectionManager =
                gateway.getOAuth2ClientSessionCollectionManager();
            Optional<OAuth2ClientSessionCollection> optClientSessions =
                clientSessionCollectionManager.findSession(request);
            // The client name is not checked here; the handler's own getClientSession lookup
            // returns 404 if the per-client session is missing.
            return optClientSessions.isPresent();
        }
    }

    /**
     * Bundles the request, the response and the already-resolved client so that the route handlers
     * need no lookups of their own; the compact constructor rejects any null component.
     */
    private record OAuth2ClientRequestContext(
        RequestContext requestContext,
        HttpServletResponse httpServletResponse,
        ManagedOAuth2Client managedClient
    ) {
        private OAuth2ClientRequestContext {
            Objects.requireNonNull(requestContext, "requestContext cannot be null");
            Objects.requireNonNull(httpServletResponse, "httpServletResponse cannot be null");
            Objects.requireNonNull(managedClient, "managedClient cannot be null");
        }

        /**
         * Retrieves the proper {@link OAuth2ClientSession} based on the contained
         * {@link #requestContext} and {@link #managedClient}.
         *
         * @return A client session if it exists, otherwise an empty Optional.
         */
        private Optional<OAuth2ClientSession> getClientSession() {
            IgnitionGateway gateway = IgnitionGateway.get();
            OAuth2ClientSessionCollectionManager clientSessionCollectionManager =
                gateway.getOAuth2ClientSessionCollectionManager();
            // Only looks up and never creates, so a browser without a prior session for this
            // client gets an empty result. The name comes from the configured client, not the
            // request parameter, and the collection's key compares names case-insensitively, so
            // "Foo" and "foo" reach the same session.
            return clientSessionCollectionManager.findSession(requestContext)
                .flatMap(clientSessions -> clientSessions.getClientSession(managedClient.getDecodedResource().name()));
        }
    }

    /**
     * Lets route methods take the resolved context and throw any exception, which the adapter
     * passes on to the routing layer.
     */
    @FunctionalInterface
    private interface OAuth2ClientRouteHandler {
        void handle(OAuth2ClientRequestContext context) throws Exception;
    }

    /**
     * Turns an OAuth2ClientRouteHandler into a RouteHandler by doing the client-name validation
     * shared by every route first.
     */
    private record OAuth2ClientRouteHandlerAdapter(OAuth2ClientRouteHandler handler) implements RouteHandler {

        private OAuth2ClientRouteHandlerAdapter {
            Objects.requireNonNull(handler, "handler cannot be null");
        }

        @Override
        public @Nullable Void handle(RequestContext req, HttpServletResponse resp) throws Exception {
            // make sure we have the name of the OAuth2 client
            String name = req.getParameter("name");

            // The name comes from the ":name" path segment, so a blank value ends with 400 before
            // any lookup is made.
            if (StringUtils.isBlank(name)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return null;
            }

            // make sure the configured OAuth2 client exists
            IgnitionGateway gateway = IgnitionGateway.get();
            Optional<ManagedOAuth2Client> optManagedClient = gateway.getOAuth2ClientManager().getClient(name);
            // A name that matches no configured client gets 404, and the wrapped handler is never
            // invoked.
            if (optManagedClient.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            ManagedOAuth2Client managedClient = optManagedClient.get();

            OAuth2ClientRequestContext context = new OAuth2ClientRequestContext(req, resp, managedClient);
            // The wrapped handler writes its own redirect or error, so the adapter only returns
            // null for the Void result.
            handler.handle(context);

            return null;
        }

        private static OAuth2ClientRouteHandlerAdapter adapt(OAuth2ClientRouteHandler handler) {
            return new OAuth2ClientRouteHandlerAdapter(handler);
        }
    }

    /**
     * Initiates the OAuth2 Authorization process for the given OAuth2 client.
     *
     * @param context the {@link OAuth2ClientRequestContext context}.
     * @throws IOException if something goes wrong when sending redirect or error
     */
    private static void authorize(OAuth2ClientRequestContext context) throws IOException {
        // example: authorize?token=abcdefghijklmnopqrstuvwxyz012345

        String token = context.requestContext.getParameter("token");

        // Without a token there is no way to find the pending request, so the request is rejected
        // as malformed.
        if (StringUtils.isBlank(token)) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        Optional<OAuth2ClientSession> optClientSession = context.getClientSession();
        if (optClientSession.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        OAuth2ClientSession clientSession = optClientSession.get();

        // Removing rather than reading makes the token single-use: a second request with the same
        // token finds nothing and gets 404.
        Optional<PendingOAuth2AuthorizationRequest> optPendingAuthorizationRequest =
            clientSession.removePendingAuthorizationRequest(token);
        if (optPendingAuthorizationRequest.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        PendingOAuth2AuthorizationRequest pendingAuthorizationRequest = optPendingAuthorizationRequest.get();

        OAuth2ClientSettings managedClientSettings = context.managedClient.getDecodedResource().config();

        String clientId = managedClientSettings.getClientId();

        // this is the path to the OAuth2 Authorization Callback route
        String callbackUrl = context.requestContext.getRequest().getRequestURL().append("/callback").toString();
        URI callbackUri = URI.create(callbackUrl);

        // The state is the only link between this redirect and the later callback; it becomes the
        // key of the pending response below.
        String state = AuthUtil.generateRandomBase64String(32);

        // create the appropriate OAuth2 Authorization Server request
        OAuth2AuthorizationResponseMode responseMode =
            managedClientSettings.getAuthorizationResponseMode().orElse(null);
        // Always requests the "code" response type. Scope, response mode and extra parameters are
        // optional, and null is passed when they are absent.
        OAuth2AuthorizationRequest authorizationRequest = OAuth2AuthorizationRequest.builder()
            .setResponseType(OAuth2AuthorizationRequest.WellKnownResponseType.code.toString())
            .setClientId(clientId)
            .setState(state)
            .setRedirectUri(callbackUri)
            .setScope(pendingAuthorizationRequest.getScope().orElse(null))
            .setResponseMode(responseMode)
            .setAdditionalParameters(pendingAuthorizationRequest.getAdditionalParameters().orElse(null))
            .build();

        // persist the pending authorization response in the OAuth2ClientSession
        PendingOAuth2AuthorizationResponse pendingAuthorizationResponse = new PendingOAuth2AuthorizationResponse(
            pendingAuthorizationRequest.getRedirectUri(),
            authorizationRequest,
            System.nanoTime()
        );
        // Stored before the redirect so that the callback can find it by the state value echoed
        // back. The nanoTime stamp is later carried into the exchange.
        clientSession.putPendingAuthorizationResponse(state, pendingAuthorizationResponse);

        // Throws NoSuchElementException when no authorization URL is configured, and that
        // exception leaves this method through the adapter.
        URI authorizationUrl = managedClientSettings.getAuthorizationUrl().orElseThrow();

        // create a URI from the parameters of the OAuth2 Authorization Server request and the configured Authorization
        // URL from the managed client
        URLEncodedData urlEncodedData = authorizationRequest.toUrlEncodedData();
        URI redirectUri;
        try {
            // A URI that cannot be built is a server-side configuration problem, so it yields 500
            // rather than 400.
            redirectUri = urlEncodedData.toUri(authorizationUrl);
        } catch (URISyntaxException e) {
            LOG.debugf("Unable to encode URLEncodedData '%s' onto authorization URL '%s'", urlEncodedData, authorizationUrl);
            context.httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        context.httpServletResponse.sendRedirect(redirectUri.toString());
    }

    /**
     * This is where the OAuth2 Authorization Server sends the user back to the Gateway.
     *
     * @param context the {@link OAuth2ClientRequestContext context}.
     * @throws IOException if something goes wrong when sending redirect or error
     */
    private static void authorizeCallback(OAuth2ClientRequestContext context) throws IOException {
        // Stays null unless a valid form body is read; the null value is what selects the URI
        // fallback further down.
        URLEncodedData urlEncodedData = null;
        HttpServletRequest request = context.requestContext.getRequest();
        OAuth2AuthorizationResponseMode responseMode =
            context.managedClient.getDecodedResource().config().getAuthorizationResponseMode().orElse(null);
        // The body is read only when the client is configured for form_post; in every other mode
        // the parameters are taken from the request URI.
        if (OAuth2AuthorizationResponseMode.FORM_POST.equals(responseMode)) {
            // make sure the response body is form URL-encoded
            if ("application/x-www-form-urlencoded".equalsIgnoreCase(request.getContentType())) {
                try {
                    // read the form URL-encoded body
                    String entity = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    urlEncodedData = URLEncodedData.parse(entity);
                } catch (Exception e) {
                    // Any read or parse failure of the body is treated as a bad request, not a
                    // server error.
                    LOG.debugf("Unable to parse URLEncodedData from request form data.", e);
                    context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            } else {
                // content type was configured to be form URL-encoded but it actually isn't
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.WARN,
                    "Authorization response mode was configured as form_post, but content type returned from the " +
                        "authorization server was not application/x-www-form-urlencoded."
                );
            }
        }

        // Reached for non-form_post modes and for form_post responses with the wrong content type.
        if (urlEncodedData == null) {
            // parse the request URI
            URI requestUri = context.requestContext.getRequestUri();
            try {
                urlEncodedData = URLEncodedData.parse(requestUri);
            } catch (Exception e) {
                LOG.debugf("Unable to parse URLEncodedData from request URI %s", requestUri, e);
                context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }

        OAuth2AuthorizationResponse authorizationResponse;
        try {
            // Only IllegalArgumentException is mapped to 400; any other exception from this parse
            // propagates.
            authorizationResponse = OAuth2AuthorizationResponse.fromUrlEncodedData(urlEncodedData);
        } catch (IllegalArgumentException e) {
            LOG.debugf("Unable to parse OAuth2AuthorizationResponse from URLEncodedData %s", urlEncodedData, e);
            context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // make sure the authorization response carries a state
        Optional<String> optState = authorizationResponse.getState();
        // A missing state is answered with 404, the same status as an unknown state, not with 400.
        if (optState.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String state = optState.get();

        // The session is looked up only after parsing, so a malformed response gets 400 even when
        // the browser has no session.
        Optional<OAuth2ClientSession> optClientSession = context.getClientSession();
        if (optClientSession.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        OAuth2ClientSession clientSession = optClientSession.get();

        // Removal makes each state usable once; replaying the same callback finds no entry and
        // gets 404.
        Optional<PendingOAuth2AuthorizationResponse> optPendingAuthorizationResponse =
            clientSession.removePendingAuthorizationResponse(state);
        if (optPendingAuthorizationResponse.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        PendingOAuth2AuthorizationResponse pendingAuthorizationResponse = optPendingAuthorizationResponse.get();

        // combine the original authorization request with the received response
        OAuth2AuthorizationRequest authorizationRequest = pendingAuthorizationResponse.authorizationRequest();

        // Pairs the stored request with the received response and both nanoTime stamps, always as
        // OAuth2AuthorizationExchange.Success.
        OAuth2AuthorizationExchange authorizationExchange = OAuth2AuthorizationExchange.Success.of(
            authorizationRequest,
            pendingAuthorizationResponse.authorizationRequestTimestamp(),
            authorizationResponse,
            System.nanoTime()
        );

        // generate a token that's different from the state and associate it with this pending authorization exchange
        String token = AuthUtil.generateRandomBase64String(32);
        PendingOAuth2AuthorizationExchange pendingAuthorizationExchange =
            new PendingOAuth2AuthorizationExchange(authorizationExchange);
        clientSession.putPendingAuthorizationExchange(token, pendingAuthorizationExchange);

        // This is the URI supplied with the original pending request, not the callback URI sent to
        // the authorization server.
        URI redirectUri = pendingAuthorizationResponse.redirectUri();

        // append the new token to the redirect URI
        URI redirectUriWithToken;
        try {
            // Adds the token as a "token" query parameter so the page at the redirect target can
            // claim the pending exchange.
            redirectUriWithToken = URLEncodedData.builder()
                .addParam("token", token)
                .build()
                .toUri(redirectUri);
        } catch (URISyntaxException e) {
            LOG.debugf("Unable to append token to redirectUri '%s'", redirectUri, e);
            // By this point the exchange is already stored, yet the browser gets 500 and never
            // receives its token.
            context.httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        context.httpServletResponse.sendRedirect(redirectUriWithToken.toString());
    }
}
