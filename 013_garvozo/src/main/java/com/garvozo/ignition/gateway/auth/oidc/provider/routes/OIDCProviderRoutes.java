/*
 * Implements the OpenID Provider authorization and logout endpoints for an identity provider route
 * group. `mountRoutes` registers GET /auth and GET and POST /logout, each with open access and no
 * caching. A call to /auth first looks for a `token` naming a pending authentication challenge
 * stored in the session. If that challenge already holds an authenticated subject, an
 * authorization code is issued at once. Otherwise the request URI is parsed, validated and passed
 * through a chain of checks: forced login, sessionless mode, the session's subject, then the
 * remembered subject. The chain ends either in a code redirect to the client or in
 * `redirectToAuthentication`, which parks the request under a new token and sends the browser to
 * the authn login page so it can return to /auth. Logout checks the post-logout redirect,
 * invalidates the session and any remembered subject, then redirects or returns a plain message.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.routes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.net.MediaType;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.oidc.error.OAuth2ErrorCodes;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeResponse;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSession;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.route.IdpRequestContext;
import com.garvozo.ignition.gateway.auth.route.IdpRouteGroup;
import com.garvozo.ignition.gateway.auth.route.IdpRouteHandler;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.MDC;

public final class OIDCProviderRoutes {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OIDCProviderRoutes");

    public static final String AUTH_ROUTE = "/auth";
    public static final String LOGOUT_ROUTE = "/logout";

    /**
     * Because of the case-insensitive ordering, "Perspective" and "PERSPECTIVE" both count as
     * members. The set only decides which debug message `isRequestValid` logs; an app outside it
     * is never rejected.
     */
    private static final Set<String> APPS = ImmutableSortedSet.orderedBy(String.CASE_INSENSITIVE_ORDER)
        .add("gateway")
        .add("perspective")
        .add("designer")
        .add("vision")
        .build();

    // TODO: Make this configurable per IdP?
    private static final Pattern EXPECTED_REDIRECT_URI_PATTERN =
        Pattern.compile("^/data/federate/callback/internal$");

    // Ignition is an "OpenID Provider"
    private static final String EXPECTED_SCOPE = "openid";

    /**
     * A description (free text) of the error when the user cancels the authentication.
     * TODO: Localize this?
     */
    public static final String CANCELLED_AUTH_ERROR_DESCRIPTION = "The user cancelled the authentication";

    /**
     * Throwing here means the class can't be instantiated even through reflection.
     */
    private OIDCProviderRoutes() {
        throw new UnsupportedOperationException("Util classes should not be instantiated");
    }

    /**
     * Both logout routes share one handler; the POST variant accepts only form-encoded bodies. The
     * IdpRouteHandler casts pick the handler overload that receives an `IdpRequestContext`.
     */
    public static void mountRoutes(IdpRouteGroup routes) {
        routes.newRoute(AUTH_ROUTE)
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) OIDCProviderRoutes::authorizationEndpoint)
            .nocache()
            .mount();

        routes.newRoute(LOGOUT_ROUTE)
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) OIDCProviderRoutes::logout)
            .nocache()
            .mount();

        routes.newRoute(LOGOUT_ROUTE)
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) OIDCProviderRoutes::logout)
            .acceptedTypes(MediaType.FORM_DATA.toString())
            .nocache()
            .mount();
    }

    /**
     * Once `sendError` has run, the response is committed, so every caller returns straight after
     * this call and writes nothing more.
     */
    private static void badRequest(HttpServletResponse response, String message) throws IOException {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
    }

    /**
     * Returns empty in two cases: the provider has no user source profile, or the lookup throws.
     * Callers treat empty as "authenticate again" rather than as an error response. Logging is
     * throttled to once per minute.
     */
    private static Optional<User> getUser(OIDCProvider oidcProvider, String userName, String userSourceProfileName) {
        Optional<UserSourceProfile> optionalUserSourceProfile = oidcProvider.getUserSource();

        if (optionalUserSourceProfile.isEmpty()) {
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to find user source. " +
                "Check IdP configuration. Does the user source profile still exist?");

            return Optional.empty();
        }

        UserSourceProfile userSourceProfile = optionalUserSourceProfile.get();

        try {
            return userSourceProfile.getUser(userName, userSourceProfileName);
        }
        catch (Exception e) {
            // The user name is included only when debug logging is on; the error-level message
            // names just the profile.
            if (LOG.isDebugEnabled()) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.DEBUG,
                    Level.TRACE,
                    String.format("Unable to get user '%s' from user source profile '%s'",
                        userName,
                        userSourceProfile.getName()),
                    e);
            }
            else {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unable to get user from user source profile '%s'",
                        userSourceProfile.getName()),
                    e);
            }

            return Optional.empty();
        }
    }

    /**
     * Issues an authorization code and redirects the browser to the client's redirect URI with
     * that code and the echoed state. `challenged` is true only when the user has just completed
     * an authentication challenge, and false when an existing session or remembered subject is
     * reused. The method returns a null Void so callers can return its result as the handler's
     * result.
     */
    private static @Nullable Void redirectToClient(
        IdpRequestContext context,
        OIDCAuthCodeRequest oidcAuthCodeRequest,
        Subject subject,
        User user,
        boolean challenged
    ) throws IOException, URISyntaxException {
        String clientId = oidcAuthCodeRequest.getClientId();
        URI redirectUri = oidcAuthCodeRequest.getRedirectUri();
        @Nullable String nonce = oidcAuthCodeRequest.getNonce().orElse(null);
        ImmutableList<String> authMethods = subject.authMethods();
        // The auth time is carried in epoch seconds, the same unit `authorizeSessionSubject` uses
        // for its max_age comparison.
        long authTime = subject.timestamp().getEpochSecond();

        LOG.debugf(
            "User '%s' is authenticated with auth methods %s - redirecting to redirect URI '%s'",
            subject.userName(),
            authMethods.stream().collect(Collectors.joining("', '", "'", "'")),
            redirectUri);

        OIDCProvider oidcProvider = context.getOidcProvider();
        // The code's scope is always exactly ["openid"], whatever extra scopes the client asked
        // for; `isRequestValid` only checks that openid was among them.
        String authCode = oidcProvider.createAuthCode(
            clientId,
            redirectUri,
            ImmutableList.of(EXPECTED_SCOPE),
            user,
            nonce,
            authMethods,
            authTime,
            challenged);
        // When the client sent no state, null is passed and the response carries no state.
        String state = oidcAuthCodeRequest.getState().orElse(null);
        OIDCAuthCodeResponse oidcAuthCodeResponse = new OIDCAuthCodeResponse(redirectUri, authCode, state);
        URI oidcAuthCodeResponseUri = oidcAuthCodeResponse.toUri();

        HttpServletResponse httpServletResponse = context.getResponse();

        httpServletResponse.sendRedirect(oidcAuthCodeResponseUri.toString());

        return null;
    }

    /**
     * Records the original request as a pending challenge in the session and redirects to the
     * IdP's authn login page. The token returned by `add` is appended so a later /auth call can
     * find the entry again. `getOrCreateSession` is needed because a first-time visitor has no
     * session to hold the entry.
     */
    private static @Nullable Void redirectToAuthentication(
        IdpRequestContext context,
        OIDCAuthCodeRequest oidcAuthCodeRequest
    ) throws IOException, URISyntaxException {
        OIDCProviderSession session = context.getOrCreateSession();
        PendingAuthenticationChallenges pendingAuthenticationChallenges =
            session.getPendingAuthenticationChallenges();

        PendingAuthenticationChallenges.Entry pendingAuthenticationChallenge =
            new PendingAuthenticationChallenges.Entry(oidcAuthCodeRequest);

        String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);

        OIDCProvider oidcProvider = context.getOidcProvider();
        String idpName = oidcProvider.getName();
        // The IdP name is path-escaped so names with spaces or slashes stay one segment; for
        // example, "my idp" becomes "my%20idp".
        String escapedIdpName = UrlEscapers.urlPathSegmentEscaper().escape(idpName);
        URI authnUri = OIDCAuthCodeRequest.builder(oidcAuthCodeRequest)
            // Don't include dispatcher servlet's base URL here (e.g. /system).
            .authorizationEndpoint(URI.create(String.format("/idp/%s/authn/login", escapedIdpName)))
            .param("token", token)
            .build()
            .toURI();

        HttpServletResponse httpServletResponse = context.getResponse();

        httpServletResponse.sendRedirect(authnUri.toString());

        return null;
    }

    /**
     * Returns empty when the `token` parameter is blank or no session exists. Because the entry is
     * removed rather than read, a token works once: replaying it finds nothing, and the request
     * falls through to normal parsing.
     */
    private static Optional<PendingAuthenticationChallenges.Entry> getPendingAuthenticationChallengeFromToken(
        IdpRequestContext context
    ) {
        RequestContext requestContext = context.getRequestContext();
        String token = requestContext.getParameter("token");

        if (StringUtils.isBlank(token)) {
            return Optional.empty();
        }

        Optional<? extends OIDCProviderSession> optSession = context.getSession();

        if (optSession.isEmpty()) {
            return Optional.empty();
        }

        OIDCProviderSession session = optSession.get();
        PendingAuthenticationChallenges pendingAuthenticationChallenges =
            session.getPendingAuthenticationChallenges();

        return pendingAuthenticationChallenges.remove(token);
    }

    /**
     * Returns the challenge's authenticated subject if one has been set, or empty while the
     * challenge is still unfinished. Outside sessionless mode, the subject is also stored in a
     * freshly reset session so later /auth calls can reuse it. In sessionless mode the session and
     * remember-me state are left untouched, and the subject only serves this one code.
     */
    private static Optional<PendingAuthenticationChallenges.AuthenticatedSubject> getSubject(
        IdpRequestContext context,
        PendingAuthenticationChallenges.Entry pendingAuthnChallenge
    ) {
        PendingAuthenticationChallenges.AuthenticatedSubject authenticatedSubject =
            pendingAuthnChallenge.subject.get();

        if (authenticatedSubject != null) {
            boolean sessionless = pendingAuthnChallenge.oidcAuthCodeRequest.getParam("sessionless")
                .map(Boolean::parseBoolean)
                .orElse(false);

            if (!sessionless) {
                Subject subject = authenticatedSubject.getAsSubject();
                OIDCProviderSession session = context.resetSession();

                session.setSubject(subject);

                if (context.isRememberMeEnabled()) {
                    // `Boolean.TRUE.equals` treats both an unset and a false remember-me flag as
                    // "don't remember", so the remembered subject is invalidated in either case.
                    if (Boolean.TRUE.equals(pendingAuthnChallenge.rememberMe.get())) {
                        context.setRememberedSubject(subject);
                    }
                    else {
                        context.invalidateRememberedSubject();
                    }
                }
            }

            return Optional.of(authenticatedSubject);
        }

        return Optional.empty();
    }

    /**
     * Redirects to the client's redirect URI carrying an OAuth error code, description and the
     * request's state. It always returns false so `isRequestValid` can return its result directly,
     * which tells the caller a response has already been sent.
     */
    private static boolean oidcError(
        HttpServletResponse httpServletResponse,
        OIDCAuthCodeRequest oidcAuthCodeRequest,
        String errorCode,
        String errorDescription
    ) throws IOException, URISyntaxException {
        LOG.debug(errorDescription);

        String state = oidcAuthCodeRequest.getState().orElse(null);
        OIDCError oidcError = OIDCError.builder(errorCode)
            .setDescription(errorDescription)
            .setState(state)
            .build();
        URI redirectUri = oidcAuthCodeRequest.getRedirectUri();
        redirectUri = oidcError.toUri(redirectUri);

        httpServletResponse.sendRedirect(redirectUri.toString());

        return false;
    }

    /**
     * The checks run in a set order. Failures before redirect_uri is validated go out as plain 400
     * responses. Only after the redirect URI has matched the pattern are errors (scope, cancel)
     * sent back to it as OAuth redirects. A false result means the response is already written.
     */
    private static boolean isRequestValid(IdpRequestContext context, OIDCAuthCodeRequest oidcAuthCodeRequest)
        throws IOException, URISyntaxException {
        String clientId = oidcAuthCodeRequest.getClientId();

        // The comparison is exact and case-sensitive, and a missing client ID also fails here.
        if (!"ignition".equals(clientId)) {
            LOG.debugf("Unexpected client ID '%s'", clientId);

            badRequest(context.getResponse(), "Bad client_id");

            return false;
        }

        // A missing or unknown app only produces a debug line; validation goes on.
        Optional<String> optApp = oidcAuthCodeRequest.getParam("app");

        if (optApp.isEmpty()) {
            LOG.debug("Missing param 'app' - will default to 'gateway'");
        }
        else {
            String app = optApp.get();

            if (!APPS.contains(app)) {
                LOG.debugf("Unexpected app '%s' - will default to 'gateway'", app);
            }
        }

        URI redirectUri = oidcAuthCodeRequest.getRedirectUri();

        if (!EXPECTED_REDIRECT_URI_PATTERN.matcher(redirectUri.toString()).matches()) {
            LOG.debugf("Unexpected redirect URI '%s'", redirectUri);

            badRequest(context.getResponse(), "Bad redirect_uri");

            return false;
        }

        ImmutableList<String> scope = oidcAuthCodeRequest.getScope();

        // Other scopes may appear alongside openid; only its absence is an error.
        if (!scope.contains(EXPECTED_SCOPE)) {
            return oidcError(
                context.getResponse(),
                oidcAuthCodeRequest,
                OAuth2ErrorCodes.invalid_scope.toString(),
                "Scope 'openid' is missing"
            );
        }

        // `parseBoolean` accepts "true" in any letter case; any other value, such as "yes" or "1",
        // counts as false.
        boolean cancel = oidcAuthCodeRequest.getParam("cancel").map(Boolean::parseBoolean).orElse(false);

        if (cancel) {
            return oidcError(
                context.getResponse(),
                oidcAuthCodeRequest,
                OAuth2ErrorCodes.access_denied.toString(),
                CANCELLED_AUTH_ERROR_DESCRIPTION
            );
        }

        return true;
    }

    /**
     * Reuses an already authenticated subject unless it is too old or its user can no longer be
     * found. Either failure sends the browser to the authn engine instead of returning an error.
     */
    private static @Nullable Void authorizeSessionSubject(
        IdpRequestContext context,
        OIDCAuthCodeRequest oidcAuthCodeRequest,
        Subject subject
    ) throws IOException, URISyntaxException {
        Optional<Long> optionalMaxAge = oidcAuthCodeRequest.getMaxAge();

        if (optionalMaxAge.isPresent()) {
            // TODO: Check acr_values as well?

            long maxAge = optionalMaxAge.get();
            long now = Instant.now().getEpochSecond();
            long authTime = subject.timestamp().getEpochSecond();

            // A negative max_age is clamped to 0. For example, with maxAge=300 and a login 400
            // seconds ago, 400 > 300 forces re-authentication. With maxAge=0, a login earlier in
            // the same second gives 0 > 0, so the subject is still accepted.
            if (now - authTime > Math.max(0L, maxAge)) {
                LOG.debugf(
                    "Client is requesting we re-authenticate the user since maxAge='%d', now='%d' and authTime='%d' " +
                        "- redirecting to the authn engine",
                    maxAge,
                    now,
                    authTime);

                return redirectToAuthentication(context, oidcAuthCodeRequest);
            }
        }

        String userName = subject.userName();
        String userSourceProfileName = subject.userSourceProfileName();
        OIDCProvider oidcProvider = context.getOidcProvider();
        // The user is looked up fresh on each request, so a user deleted from or missing in the
        // source triggers re-authentication instead of a code.
        Optional<User> optUser = getUser(oidcProvider, userName, userSourceProfileName);

        if (optUser.isEmpty()) {
            LOG.debug("Unable to find user. Redirecting to the authn engine in case this is due to failover.");

            return redirectToAuthentication(context, oidcAuthCodeRequest);
        }

        User user = optUser.get();

        return redirectToClient(context, oidcAuthCodeRequest, subject, user, false);
    }

    /**
     * A remembered subject is first placed in a reset session, then passed through
     * `authorizeSessionSubject`, so max_age and the user lookup apply to it as well. Every other
     * outcome redirects to the authn engine.
     */
    private static @Nullable Void authorizeRememberedSubject(
        IdpRequestContext context,
        OIDCAuthCodeRequest oidcAuthCodeRequest
    ) throws IOException, URISyntaxException {
        if (context.isRememberMeEnabled()) {
            LOG.debug("Remember me is enabled - checking if user is remembered");

            Optional<Subject> optSubject = context.getRememberedSubject();

            if (optSubject.isPresent()) {

                Subject subject = optSubject.get();
                LOG.debugf("User '%s' is remembered", subject);
                OIDCProviderSession session = context.resetSession();

                session.setSubject(subject);

                return authorizeSessionSubject(context, oidcAuthCodeRequest, subject);
            }

            LOG.debug("User is not remembered - redirecting to the authn engine");

            return redirectToAuthentication(context, oidcAuthCodeRequest);
        }

        LOG.debug("Remember me is not enabled - redirecting to the authn engine");

        return redirectToAuthentication(context, oidcAuthCodeRequest);
    }

    /**
     * Decides how to authorize a validated request, in priority order: prompt=login, then
     * sessionless, then the session's subject, then the remembered subject. The first two always
     * force the authn engine, even if the session already holds a subject.
     */
    private static @Nullable Void authorizeRequest(
        IdpRequestContext context,
        OIDCAuthCodeRequest oidcAuthCodeRequest
    ) throws IOException, URISyntaxException {
        String clientId = oidcAuthCodeRequest.getClientId();
        Optional<ImmutableList<String>> optionalPrompt = oidcAuthCodeRequest.getPrompt();

        if (optionalPrompt.isPresent()) {
            ImmutableList<String> prompt = optionalPrompt.get();

            // prompt may hold several values; "login consent" still contains login and forces
            // re-authentication.
            if (prompt.contains("login")) {
                LOG.debugf(
                    "Client '%s' is requesting we re-authenticate the user since prompt=login - " +
                        "redirecting to the authn engine",
                    clientId);

                return redirectToAuthentication(context, oidcAuthCodeRequest);
            }
        }

        LOG.debug("Client does not want to force re-authentication of the user. Checking if the client is " +
            "requesting sessionless mode.");

        boolean sessionless = oidcAuthCodeRequest.getParam("sessionless")
            .map(Boolean::parseBoolean)
            .orElse(false);

        // A sessionless request never reuses the session's subject. When the challenge completes,
        // `getSubject` sees the same flag and doesn't store the subject in the session.
        if (sessionless) {
            LOG.debugf("Client '%s' is requesting we authenticate the user in sessionless mode - " +
                "redirecting to the authn engine", clientId);

            return redirectToAuthentication(context, oidcAuthCodeRequest);
        }

        LOG.debug("Client does not want to use sessionless mode. Checking if the user has a session.");

        Optional<? extends OIDCProviderSession> optSession = context.getSession();

        if (optSession.isPresent()) {
            LOG.debug("User has a session - checking if the session is authenticated");

            OIDCProviderSession session = optSession.get();
            Optional<Subject> optSubject = session.getSubject();

            if (optSubject.isPresent()) {
                Subject subject = optSubject.get();
                LOG.debugf("User '%s' has an authenticated session", subject);

                return authorizeSessionSubject(context, oidcAuthCodeRequest, subject);
            }

            LOG.debug("User does not have an authenticated session - checking if remember me is enabled");

            return authorizeRememberedSubject(context, oidcAuthCodeRequest);
        }

        LOG.debug("User does not have a session - checking if remember me is enabled");

        return authorizeRememberedSubject(context, oidcAuthCodeRequest);
    }

    /**
     * The token path is tried first. If the token names an entry whose subject isn't set yet, that
     * entry has already been removed, and the request is handled like a fresh one from its own
     * URI. Only a completed challenge skips validation here, because the stored request passed
     * `isRequestValid` before it was parked.
     */
    private static @Nullable Object authorizationEndpoint(IdpRequestContext context) throws IOException,
        URISyntaxException {

        LOG.trace("Authorization requested");

        Optional<PendingAuthenticationChallenges.Entry> optPendingAuthnChallenge =
            getPendingAuthenticationChallengeFromToken(context);

        if (optPendingAuthnChallenge.isPresent()) {
            LOG.debug("Request contains valid authentication challenge token");

            PendingAuthenticationChallenges.Entry pendingAuthnChallenge = optPendingAuthnChallenge.get();

            Optional<PendingAuthenticationChallenges.AuthenticatedSubject> optAuthenticatedSubject =
                getSubject(context, pendingAuthnChallenge);

            if (optAuthenticatedSubject.isPresent()) {
                PendingAuthenticationChallenges.AuthenticatedSubject authenticatedSubject =
                    optAuthenticatedSubject.get();
                Subject subject = authenticatedSubject.getAsSubject();

                // Passing true marks the code as coming from a just-completed challenge.
                return redirectToClient(
                    context,
                    pendingAuthnChallenge.oidcAuthCodeRequest,
                    subject,
                    authenticatedSubject.authenticatedUser(),
                    true);
            }
        }

        RequestContext req = context.getRequestContext();
        URI incomingRequestUri = req.getRequestUri();
        OIDCAuthCodeRequest oidcAuthCodeRequest;

        try {
            // Any parse failure, whatever exception type, becomes a generic 400 response.
            oidcAuthCodeRequest = OIDCAuthCodeRequest.fromUri(incomingRequestUri);
        }
        catch (Exception e) {
            badRequest(context.getResponse(), "Bad Authorization Request");

            return null;
        }

        boolean requestValid = isRequestValid(context, oidcAuthCodeRequest);

        if (!requestValid) {
            return null;
        }

        String clientId = oidcAuthCodeRequest.getClientId();

        try {
            // The client-id MDC entry covers only the authorization step and its logs; the finally
            // block removes it even when an exception propagates, so it doesn't leak onto the next
            // request handled by the thread.
            MDC.put("client-id", clientId);

            LOG.debugf("Request is valid. Authorizing OIDCAuthCodeRequest '%s'.", oidcAuthCodeRequest);

            return authorizeRequest(context, oidcAuthCodeRequest);
        }
        finally {
            MDC.remove("client-id");
        }
    }

    /**
     * Ends the user's session and forgets any remembered subject. With no
     * post_logout_redirect_uri, it returns the text "Logout successful" as the response body. With
     * one, it redirects there, adding state when the request carried it.
     */
    private static @Nullable Object logout(IdpRequestContext context) throws URISyntaxException, IOException {
        LOG.trace("Logout requested");

        RequestContext req = context.getRequestContext();
        HttpServletResponse res = context.getResponse();
        OIDCEndSessionRequest oidcEndSessionRequest;

        try {
            oidcEndSessionRequest = OIDCEndSessionRequest.fromRequestContext(req);
        }
        catch (Exception e) {
            badRequest(res, "Bad End Session Request");

            return null;
        }

        URI redirectUri = oidcEndSessionRequest.getPostLogoutRedirectUri().orElse(null);

        // The redirect URI is checked before anything is invalidated, so a rejected logout request
        // leaves the session and remembered subject as they were.
        if (redirectUri != null) {
            if (!EXPECTED_REDIRECT_URI_PATTERN.matcher(redirectUri.toString()).matches()) {
                badRequest(res, "Bad redirect_uri");

                return null;
            }
        }

        context.invalidateSession();

        if (context.isRememberMeEnabled()) {
            context.invalidateRememberedSubject();
        }

        if (redirectUri == null) {
            return "Logout successful";
        }

        URIBuilder uriBuilder = new URIBuilder(redirectUri);

        // `setParameter` replaces any state already in the redirect URI's query rather than adding
        // a second one.
        oidcEndSessionRequest.getState().ifPresent(state -> uriBuilder.setParameter("state", state));

        res.sendRedirect(uriBuilder.build().toString());

        return null;
    }
}
