/*
 * Exposes HTTP routes that let a caller inspect and drive the OAuth2 access-token lifecycle of a
 * running SMTP email profile. Each route handler is wrapped by an adapter that turns the :name
 * path parameter into a running OAuth2SmtpEmailProfile, answering 400 or 404 before the handler
 * runs, and then passes the handler a context record. The state route turns the lifecycle into a
 * TokenLifecycleState snapshot and writes it as JSON. The grant route stores a pending
 * authorization request under a random token in the caller's OAuth2 client session and returns
 * that token. The grant/:token route must be called after it, because it removes that pending
 * exchange and hands it to the interactive lifecycle.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSession;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2TokenLifecycle;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.URIUtil;

/**
 * Provides access to common methods on {@link OAuth2SmtpEmailProfile}'s token lifecycle.
 */
public final class OAuth2SmtpEmailProfileConfigRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OAuth2SmtpEmailProfileConfigRoutes");
    private static final Gson GSON = new Gson();

    /**
     * The constructor throws, so no instance can be made, even through reflection.
     */
    private OAuth2SmtpEmailProfileConfigRoutes() { throw new UnsupportedOperationException("cannot instantiate util class"); }

    /**
     * The read-only state route needs READ permission, the three routes that change token state
     * need WRITE, and every route is mounted with nocache.
     */
    public static void mount(RouteGroup routeGroup) {
        routeGroup.newRoute("/email-profiles/:name/smtp/oauth2/token-lifecycle/state")
            .method(HttpMethod.GET)
            .handler(OAuth2SmtpEmailProfileConfigRouteHandlerAdapter.adapt(OAuth2SmtpEmailProfileConfigRoutes::getTokenLifecycleState))
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        routeGroup.newRoute("/email-profiles/:name/smtp/oauth2/token-lifecycle/refresh")
            .method(HttpMethod.POST)
            .handler(OAuth2SmtpEmailProfileConfigRouteHandlerAdapter.adapt(OAuth2SmtpEmailProfileConfigRoutes::refreshTokenLifecycle))
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        routeGroup.newRoute("/email-profiles/:name/smtp/oauth2/token-lifecycle/grant")
            .method(HttpMethod.POST)
            .handler(OAuth2SmtpEmailProfileConfigRouteHandlerAdapter.adapt(OAuth2SmtpEmailProfileConfigRoutes::grantNewToken))
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        // The :token segment must be a value returned by the grant route that is still pending in
        // the same caller's client session; otherwise the callback answers 404.
        routeGroup.newRoute("/email-profiles/:name/smtp/oauth2/token-lifecycle/grant/:token")
            .method(HttpMethod.POST)
            .handler(OAuth2SmtpEmailProfileConfigRouteHandlerAdapter.adapt(OAuth2SmtpEmailProfileConfigRoutes::grantNewTokenCallback))
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();
    }

    /**
     * Built only by the adapter, after the profile has been found, checked to be running and
     * checked to be OAuth2 SMTP, so handlers can use emailProfile without further checks.
     */
    private record OAuth2SmtpEmailProfileConfigRequestContext(
        RequestContext requestContext,
        HttpServletResponse httpServletResponse,
        String name,
        OAuth2SmtpEmailProfile emailProfile)
    {

        /**
         * Looks up the caller's client-session collection from the request, then the session for
         * the OAuth2 client configured on this profile; it is empty if either is missing and,
         * unlike grantNewToken, creates nothing.
         */
        private Optional<OAuth2ClientSession> getClientSession() {
            return IgnitionGateway.get()
                .getOAuth2ClientSessionCollectionManager()
                .findSession(this.requestContext)
                .flatMap(clientSessions -> clientSessions.getClientSession(this.emailProfile.config.getOAuth2().getOAuth2Client()));
        }
    }

    @FunctionalInterface
    private interface OAuth2SmtpEmailProfileConfigRouteHandler {

        void handle(OAuth2SmtpEmailProfileConfigRequestContext context) throws Exception;

    }

    /**
     * Adapts a context-taking handler to the gateway's RouteHandler by resolving the profile
     * first; every path returns null because the handler or sendError has already written the
     * response.
     */
    private record OAuth2SmtpEmailProfileConfigRouteHandlerAdapter(
        OAuth2SmtpEmailProfileConfigRouteHandler handler)
        implements RouteHandler
    {

        /**
         * A null handler is rejected when mount builds the routes, not on the first request.
         */
        private OAuth2SmtpEmailProfileConfigRouteHandlerAdapter {
            handler = Objects.requireNonNull(handler, "handler cannot be null");
        }

        @Override
        public Void handle(RequestContext req, HttpServletResponse resp) throws Exception {
            var name = req.getParameter("name");

            // A blank or missing name is a malformed request (400), as opposed to an unknown
            // profile (404).
            if (StringUtils.isBlank(name)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return null;
            }

            var optManagedEmailProfile = IgnitionGateway.get().getEmailProfileManager().getProfile(name);

            // An unknown profile and a stopped profile both give 404, so callers cannot tell them
            // apart.
            if (optManagedEmailProfile.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            var managedEmailProfile = optManagedEmailProfile.get();

            if (!managedEmailProfile.isRunning()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            var runningEmailProfile = managedEmailProfile.getAsRunning();

            var emailProfileLifecycle = runningEmailProfile.getProfile();

            // Running profiles of any other type also get 404, because these routes only make
            // sense for OAuth2 SMTP profiles.
            if (emailProfileLifecycle instanceof OAuth2SmtpEmailProfile emailProfile) {
                // The name comes from the decoded resource, not the raw parameter, and
                // grantNewToken later uses it in the callback URL.
                var context = new OAuth2SmtpEmailProfileConfigRequestContext(
                    req,
                    resp,
                    managedEmailProfile.getDecodedResource().name(),
                    emailProfile
                );

                this.handler.handle(context);
                return null;
            }

            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        private static OAuth2SmtpEmailProfileConfigRouteHandlerAdapter adapt(OAuth2SmtpEmailProfileConfigRouteHandler handler) {
            return new OAuth2SmtpEmailProfileConfigRouteHandlerAdapter(handler);
        }
    }

    /**
     * Gson serializes this object through its public fields; the boxed Long fields hold epoch
     * milliseconds or null when there is no value.
     */
    @SuppressWarnings("unused")
    private static class TokenLifecycleState {

        public final boolean running;
        public final Long lastFetched;
        public final Long expiration;
        public final Long lastRefresh;
        public final String lastRefreshError;
        public final Long nextRefresh;
        public final boolean supportsRefresh;
        public final boolean supportsNewTokenGrant;

        /**
         * Converts a System.nanoTime reading to epoch milliseconds by subtracting the elapsed time
         * from the current wall clock. Example: nowNanos 5_000_000_000, timestamp 2_000_000_000,
         * nowMillis 1_000_000 gives 3000 ms elapsed and a result of 997_000. A future timestamp
         * such as 8_000_000_000 gives a negative elapsed time and a result of 1_003_000.
         */
        private static long cpuTimeToWallTime(long timestampNanos, long nowNanos, long nowMillis) {
            var elapsedNanos = nowNanos - timestampNanos;
            var elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);

            return nowMillis - elapsedMillis;
        }

        private TokenLifecycleState(OAuth2TokenLifecycle tokenLifecycle) {
            var tokenLifecycleState = tokenLifecycle.getState();
            var exchanges = tokenLifecycleState.getExchanges();
            var lastExchange = exchanges.getLastExchange().orElse(null);
            var lastSuccessfulExchange = exchanges.getLastSuccessfulExchange().orElse(null);
            var interactive = tokenLifecycle.isInteractive();
            // Both clocks are read once, so every field is converted against the same pair of
            // readings and the times stay consistent with each other.
            final var nowNanos = System.nanoTime();  // returns monotonic time
            final var nowMillis = System.currentTimeMillis();

            this.running = tokenLifecycleState.isRunning();
            // lastFetched follows the last successful exchange, which can be older than the last
            // exchange used for lastRefresh below.
            this.lastFetched = lastSuccessfulExchange == null
                ? null
                : cpuTimeToWallTime(lastSuccessfulExchange.getResponseTimestamp(), nowNanos, nowMillis);
            this.expiration = tokenLifecycleState.getExpirationTimestamp()
                .map(expirationTimestamp -> cpuTimeToWallTime(expirationTimestamp, nowNanos, nowMillis))
                .orElse(null);

            // There are three cases: no exchange yet leaves both fields null; a completed exchange
            // takes its response time; a failed exchange takes its error time and message.
            if (lastExchange == null) {
                this.lastRefresh = null;
                this.lastRefreshError = null;
            } else if (lastExchange.isSuccess()) {
                var success = lastExchange.getAsSuccess();
                this.lastRefresh = cpuTimeToWallTime(success.getResponseTimestamp(), nowNanos, nowMillis);

                var accessTokenResponse = success.getResponse();

                // An exchange can complete while the token endpoint still returns an error
                // response; then the raw JSON body becomes the error text.
                if (accessTokenResponse.isSuccess()) {
                    this.lastRefreshError = null;
                } else {
                    this.lastRefreshError = accessTokenResponse.getJsonObject().toString();
                }
            } else {
                var error = lastExchange.getAsError();

                this.lastRefresh = cpuTimeToWallTime(error.getErrorTimestamp(), nowNanos, nowMillis);
                this.lastRefreshError = error.getError();
            }

            // The next refresh is given in seconds from now, so 90 seconds becomes nowMillis +
            // 90_000.
            this.nextRefresh = tokenLifecycleState.getNextRefreshInSeconds()
                .map(TimeUnit.SECONDS::toMillis)
                .map(expiresInMillis -> nowMillis + expiresInMillis)
                .orElse(null);
            // A non-interactive lifecycle can always refresh, but an interactive one can only
            // refresh once it holds a refresh token; only interactive lifecycles accept a new
            // grant.
            this.supportsRefresh = !interactive || exchanges.getLastRefreshToken().isPresent();
            this.supportsNewTokenGrant = interactive;
        }
    }

    /**
     * Builds the snapshot and writes it as a UTF-8 JSON body.
     */
    private static void getTokenLifecycleState(OAuth2SmtpEmailProfileConfigRequestContext context) throws IOException {
        var tokenLifecycle = context.emailProfile.getTokenLifecycle();
        var tokenLifecycleState = new TokenLifecycleState(tokenLifecycle);

        context.httpServletResponse.setContentType("application/json");
        context.httpServletResponse.setCharacterEncoding(StandardCharsets.UTF_8.toString());

        var printWriter = context.httpServletResponse.getWriter();

        GSON.toJson(tokenLifecycleState, TokenLifecycleState.class, printWriter);
        printWriter.flush();
    }

    /**
     * On success the response body is left empty; a failure is logged at debug level and reported
     * only as a bare 500.
     */
    private static void refreshTokenLifecycle(OAuth2SmtpEmailProfileConfigRequestContext context) throws IOException {
        try {
            context.emailProfile.getTokenLifecycle().refresh();
        } catch (Exception e) {
            LOG.debug("Unable to refresh the token lifecycle", e);
            context.httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    @SuppressWarnings("deprecation")
    private static void grantNewToken(OAuth2SmtpEmailProfileConfigRequestContext context) throws IOException {
        var tokenLifecycle = context.emailProfile.getTokenLifecycle();

        // Only interactive lifecycles can take a user-driven grant, so the others get 400 and
        // nothing is stored.
        if (!tokenLifecycle.isInteractive()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        var httpServletRequest = context.requestContext.getRequest();
        var callbackUrlBuilder = new StringBuilder(128);
        // The callback URL starts with the scheme, host and port of this request as the server
        // sees them.
        URIUtil.appendSchemeHostPort(
            callbackUrlBuilder,
            httpServletRequest.getScheme(),
            httpServletRequest.getServerName(),
            httpServletRequest.getServerPort()
        );
        // The profile name is escaped as one path segment, so "My Profile" becomes "My%20Profile"
        // and a slash in a name cannot add path levels.
        var urlEncodedName = UrlEscapers.urlPathSegmentEscaper().escape(context.name);
        var callbackUrl = callbackUrlBuilder
            .append("/app/network/settings/email/")
            .append(urlEncodedName)
            .append("/smtp/oauth2/manage-token")
            .toString();
        var callbackUri = URI.create(callbackUrl);

        var scope = context.emailProfile.config.getScope().orElse(null);
        var additionalRequestParameters = context.emailProfile.config
            .getAdditionalAuthorizationRequestParameters()
            .orElse(null);

        // Additional parameters are copied into a LinkedListMultimap when present and left null
        // otherwise; the nanoTime reading records when the request was made.
        var pendingAuthorizationRequest = new OAuth2ClientSession.PendingOAuth2AuthorizationRequest(
            callbackUri,
            scope,
            Optional.ofNullable(additionalRequestParameters).map(LinkedListMultimap::create).orElse(null),
            System.nanoTime()
        );

        // The collection is created if the caller has none, so that the callback's findSession
        // lookup can later find it.
        var clientSessions = IgnitionGateway.get()
            .getOAuth2ClientSessionCollectionManager()
            .getOrCreateClientSessionCollection(context.requestContext, context.httpServletResponse);
        var clientName = context.emailProfile.config.getOAuth2().getOAuth2Client();
        var clientSession = clientSessions.getOrCreateClientSession(clientName);
        // This random value keys the pending request and is the only thing the callback route
        // needs to find it again.
        var token = AuthUtil.generateRandomBase64String(32);
        
        clientSession.putPendingAuthorizationRequest(token, pendingAuthorizationRequest);
        
        var jsonObject = new JsonObject();

        // The body looks like {"client": <client name>, "token": <token>}, the pair the caller
        // needs for the callback route.
        jsonObject.addProperty("client", clientName);
        jsonObject.addProperty("token", token);
        
        context.httpServletResponse.setContentType("application/json");
        context.httpServletResponse.setCharacterEncoding(StandardCharsets.UTF_8.toString());

        var printWriter = context.httpServletResponse.getWriter();
        
        printWriter.println(jsonObject);
        printWriter.flush();
    }
    
    /**
     * Finishes a grant started by grantNewToken by handing the stored authorization exchange to
     * the interactive lifecycle.
     */
    private static void grantNewTokenCallback(OAuth2SmtpEmailProfileConfigRequestContext context) throws IOException {
        var token = context.requestContext.getParameter("token");
        
        if (StringUtils.isBlank(token)) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        var optClientSession = context.getClientSession();

        if (optClientSession.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        var clientSession = optClientSession.get();
        // Removing the entry makes each token single-use; a second call with the same token gets
        // 404.
        var optPendingAuthorizationExchange = clientSession.removePendingAuthorizationExchange(token);
        
        if (optPendingAuthorizationExchange.isEmpty()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        var pendingAuthorizationExchange = optPendingAuthorizationExchange.get();
        var authorizationExchange = pendingAuthorizationExchange.authorizationExchange();
        var tokenLifecycle = context.emailProfile.getTokenLifecycle();

        // This check runs after the removal, so a rejected call with 400 has still used up the
        // pending exchange.
        if (!tokenLifecycle.isInteractive()) {
            context.httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Nothing is written on success, so the caller gets an empty response.
        tokenLifecycle.getAsInteractive().newAuthorizationGrant(authorizationExchange);
    }
}
