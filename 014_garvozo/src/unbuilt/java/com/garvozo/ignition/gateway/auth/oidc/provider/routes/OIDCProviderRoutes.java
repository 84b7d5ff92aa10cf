/*
 * Serves the identity provider's GET authorization and logout routes. An authorization request
 * either returns from the authn engine with a "token" naming a pending challenge stored in the
 * session, or is parsed, validated and then authorized. Authorization follows a fixed order: a
 * forced login, then an authenticated session subject, then a remembered subject, and otherwise a
 * redirect to the authn engine. That redirect stores the request in the session under a token that
 * later identifies the returning request. Logout validates the optional post-logout redirect,
 * clears the session and any remembered subject, and then redirects or returns plain text.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.routes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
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
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.slf4j.MDC;

/**
 * Routes for the OIDC provider's authorization and logout endpoints.
 */
public final class OIDCProviderRoutes {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OIDCProviderRoutes");

    /**
     * OAuth 2.0 authorization endpoint
     */
    public static final String AUTH_ROUTE = "/auth";

    /**
     * OAuth 2.0 logout endpoint
     */
    public static final String LOGOUT_ROUTE = "/logout";

    /**
     * Ignition apps.
     */
    private static final Set<String> APPS =
        ImmutableSortedSet.orderedBy(String.CASE_INSENSITIVE_ORDER)
            .add("gateway",
                "perspective",
                "designer",
                "vision")
            .build();

    /** Our expected redirect_uri used for authorize and logout */
    private static final Pattern EXPECTED_REDIRECT_URI_PATTERN = Pattern.compile("^/data/federate/callback/ignition$");

    /**
     * Every validated request must include this scope, and it is the only scope written into the
     * auth codes that redirectToClient creates.
     */
    private static final String EXPECTED_SCOPE = "openid";

    /**
     * User-friendly error description.
     */
    public static final String CANCELLED_AUTH_ERROR_DESCRIPTION = "The user cancelled the authentication";

    /**
     * The constructor throws as well as being private, so the class cannot be instantiated even
     * through reflection.
     */
    private OIDCProviderRoutes() {
        throw new UnsupportedOperationException(
            "Util classes should not be instantiated");
    }

    /** Mounts routes for OIDC. */
    public static void mountRoutes(IdpRouteGroup routes) {
        // Both endpoints accept only GET; the cast selects the IdpRouteHandler form of handler for
        // the method references, which take an IdpRequestContext.
        routes.newRoute(AUTH_ROUTE)
            .method(HttpMethod.GET)
            .handler((IdpRouteHandler) OIDCProviderRoutes::authorizationEndpoint)
            // disable caching
            .nocache()
            .mount();

        routes.newRoute(LOGOUT_ROUTE)
            .method(HttpMethod.GET)
            .handler((IdpRouteHandler) OIDCProviderRoutes::logout)
            // disable caching
            .nocache()
            .mount();
    }

    /**
     * Under the Servlet API, sendError commits the response, so every caller returns immediately
     * afterwards without writing anything else.
     */
    private static void badRequest(@Nonnull HttpServletResponse response, @Nonnull String message)
        throws IOException {

        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
    }

    /** user source --> user */
    private static Optional<User> getUser(
        OIDCProvider oidcProvider,
        String userName,
        String userSourceProfileName) {

        // Returns empty both when no user source is configured and when the lookup throws, and
        // never propagates the exception; callers treat empty as a reason to send the user back to
        // authentication.
        Optional<UserSourceProfile> optionalUserSourceProfile = oidcProvider.getUserSource();
        if (optionalUserSourceProfile.isEmpty()) {
            LogUtil.logOncePerMinute(LOG,
                Level.ERROR,
                Level.DEBUG,
                "Unable to find user source. Check IdP configuration. Does the user source profile still exist?");
            return Optional.empty();
        } else {
            UserSourceProfile userSourceProfile = optionalUserSourceProfile.get();
            // Any exception from the user source becomes an empty result, so a failed lookup does
            // not fail the whole request.
            try {
                return userSourceProfile.getUser(userName, userSourceProfileName);
            } catch (Exception e) {
                // The user name appears only at debug level; otherwise just the profile name is
                // logged, as an error.
                if (LOG.isDebugEnabled()) {
                    // the user name is only included at debug level
                    LogUtil.logOncePerMinute(LOG,
                        Level.DEBUG,
                        Level.TRACE,
                        String.format("Unable to get user '%s' from user source profile '%s'",
                            userName,
                            userSourceProfile.getName()),
                        e);
                } else {
                    LogUtil.logOncePerMinute(LOG,
                        Level.ERROR,
                        Level.DEBUG,
                        String.format("Unable to get user from user source profile '%s'",
                            userSourceProfile.getName()),
                        e);
                }
                return Optional.empty();
            }
        }
    }

    /**
     * Creates an auth code from the original request and the subject, then redirects to the
     * client's redirect_uri with the code and state; returns null because the redirect has already
     * written the response. challenged is true only on the return from the authn engine and false
     * when an existing session or remembered subject is reused.
     */
    @Nullable
    private static Void redirectToClient(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest,
        @Nonnull Subject subject,
        @Nonnull User user,
        boolean challenged)
        throws IOException, URISyntaxException {

        String clientId = oidcAuthCodeRequest.getClientId();
        URI redirectUri = oidcAuthCodeRequest.getRedirectUri();
        String nonce = oidcAuthCodeRequest.getNonce().orElse(null);
        ImmutableList<String> authMethods = subject.getAuthMethods();
        // Auth time is in whole epoch seconds; getEpochSecond drops any fractional part of the
        // subject's timestamp.
        long authTime = subject.getTimestamp().getEpochSecond();

        LOG.debugf(
            "User '%s' is authenticated with auth methods %s - redirecting to redirect URI '%s'",
            subject.getUserName(),
            authMethods
                .stream()
                .collect(Collectors.joining(",", "'", "'")),
            redirectUri);

        // create an auth code and redirect

        OIDCProvider oidcProvider = context.getOidcProvider();
        // The scope passed is always exactly {"openid"}, whatever the client asked for;
        // isRequestValid only requires that openid be present, so any extra requested scopes are
        // not carried into the code.
        String authCode = oidcProvider.createAuthCode(
            clientId,
            redirectUri,
            // scope
            ImmutableSet.of(EXPECTED_SCOPE),
            user,
            nonce,
            authMethods,
            authTime,
            challenged);
        // State is echoed back unchanged, or left out (null) when the request had none.
        String state = oidcAuthCodeRequest.getState().orElse(null);
        OIDCAuthCodeResponse oidcAuthCodeResponse =
            new OIDCAuthCodeResponse(redirectUri, authCode, state);
        URI oidcAuthCodeResponseUri = oidcAuthCodeResponse.toUri();

        HttpServletResponse httpServletResponse = context.getResponse();
        httpServletResponse.sendRedirect(oidcAuthCodeResponseUri.toString());
        return null;
    }

    /**
     * Gets or creates the session and stores the whole validated request as a pending challenge.
     * It then redirects to the provider's authn login page with the original parameters plus the
     * returned token. getPendingAuthenticationChallengeFromToken later uses that token to match
     * the returning request.
     */
    @Nullable
    private static Void redirectToAuthentication(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest)
        throws Exception {

        OIDCProviderSession session = context.getOrCreateSession();
        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();
        PendingAuthenticationChallenges.Entry pendingAuthenticationChallenge =
            new PendingAuthenticationChallenges.Entry(oidcAuthCodeRequest);
        String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);

        // create authn uri with token.
        // Construct the authn endpoint within our namespace
        OIDCProvider oidcProvider = context.getOidcProvider();
        String idpName = oidcProvider.getName();
        // The builder keeps every original parameter and replaces only the endpoint with a
        // relative path on this host; for a provider named "main", the target is
        // /idp/main/authn/login?...&token=<token>.
        URI authnUri =
            OIDCAuthCodeRequest.builder(oidcAuthCodeRequest)
                .authorizationEndpoint(URI.create(String.format("/idp/%s/authn/login", idpName)))
                .param("token", token)
                .build()
                .toURI();

        HttpServletResponse httpServletResponse = context.getResponse();
        httpServletResponse.sendRedirect(authnUri.toString());
        return null;
    }

    /**
     * If the request contains a valid authn challenge token, then the authn engine has redirected back to the auth
     * endpoint after successful authentication.
     *
     * @return the pending authentication challenge token (if it exists)
     */
    private static Optional<PendingAuthenticationChallenges.Entry> getPendingAuthenticationChallengeFromToken(
        IdpRequestContext context) {

        // Check if there is a token

        RequestContext requestContext = context.getRequest();
        String token = requestContext.getParameter("token");
        // A missing or blank token means this is a fresh authorization request, so the session is
        // not consulted.
        if (StringUtils.isBlank(token)) {
            return Optional.empty();
        }

        // Check if there is a valid pending authentication challenge for the token

        Optional<OIDCProviderSession> optSession = context.getSession();
        if (optSession.isEmpty()) {
            return Optional.empty();
        }

        OIDCProviderSession session = optSession.get();
        PendingAuthenticationChallenges pendingAuthenticationChallenges =
            session.getPendingAuthenticationChallenges();
        // Removing rather than reading means the entry can be matched once only; a repeated
        // request with the same token finds nothing.
        return pendingAuthenticationChallenges.remove(token);
    }

    /**
     * Returns the authenticated subject stored on the challenge, if any. On success it also stores
     * that subject on the session and updates remember-me. When no subject was stored, the
     * challenge has already been consumed, and the caller falls back to treating the request as
     * new.
     */
    private static Optional<PendingAuthenticationChallenges.AuthenticatedSubject> getSubject(
        IdpRequestContext context,
        PendingAuthenticationChallenges.Entry pendingAuthnChallenge) {

        PendingAuthenticationChallenges.AuthenticatedSubject authenticatedSubject =
            pendingAuthnChallenge.subject.get();
        if (authenticatedSubject != null) {

            // set auth flag on current session
            Subject subject = authenticatedSubject.getAsSubject();
            // The subject is set on the session returned by resetSession, not on the session that
            // held the pending challenge.
            OIDCProviderSession oidcProviderSession = context.resetSession();
            oidcProviderSession.setSubject(subject);

            // set remembered subject
            if (context.isRememberMeEnabled()) {
                // Boolean.TRUE.equals treats a null flag as false, so an unset rememberMe
                // invalidates any remembered subject rather than keeping it.
                if (Boolean.TRUE.equals(pendingAuthnChallenge.rememberMe.get())) {
                    context.setRememberedSubject(subject);
                } else {
                    context.invalidateRememberedSubject();
                }
            }

            return Optional.of(authenticatedSubject);

        } else {

            return Optional.empty();

        }
    }

    /**
     * Redirects an OAuth error (code, description, state) to the request's redirect_uri and
     * returns false, so isRequestValid can return this call directly. It is only called after
     * redirect_uri has matched the expected pattern.
     */
    private static boolean oidcError(
        @Nonnull HttpServletResponse httpServletResponse,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest,
        @Nonnull String errorCode,
        @Nonnull String errorDescription)
        throws Exception {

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
     * The order of checks matters. client_id and redirect_uri failures send a plain 400, because
     * the redirect target has not been validated yet. Scope and cancel failures happen after that
     * check, so they redirect an OAuth error to the validated callback. Every false return has
     * already written the response.
     */
    private static boolean isRequestValid(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest)
        throws Exception {

        // clientId

        String clientId = oidcAuthCodeRequest.getClientId();
        // An exact, case-sensitive match: "Ignition" is rejected.
        if (!"ignition".equals(clientId)) {
            LOG.debugf("Unexpected client ID '%s'", clientId);
            badRequest(context.getResponse(), "Bad client_id");
            return false;
        }

        // app

        Optional<String> optApp = oidcAuthCodeRequest.getParam("app");
        // The app parameter is only logged and never causes a rejection; APPS compares
        // case-insensitively, so "Perspective" counts as known.
        if (optApp.isEmpty()) {
            // avoid erroring out for missing app since
            // we can interpret this as gateway
            LOG.debug("Missing param 'app' - will default to 'gateway'");
        } else {
            String app = optApp.get();
            if (!APPS.contains(app)) {
                // avoid erroring out for unknown app since
                // we can interpret this as gateway
                LOG.debugf("Unexpected app '%s' - will default to 'gateway'", app);
            }
        }

        // redirect URI

        URI redirectUri = oidcAuthCodeRequest.getRedirectUri();
        if (!EXPECTED_REDIRECT_URI_PATTERN.matcher(redirectUri.toString()).matches()) {
            LOG.debugf("Unexpected redirect URI '%s'", redirectUri.toString());
            badRequest(context.getResponse(), "Bad redirect_uri");
            return false;
        }

        // scope
        Optional<ImmutableSet<String>> optionalScope = oidcAuthCodeRequest.getScope();
        // An absent scope and a scope lacking openid (e.g. {"profile"}) both produce
        // invalid_scope.
        if (optionalScope.isEmpty()) {
            return oidcError(
                context.getResponse(),
                oidcAuthCodeRequest,
                OAuth2ErrorCodes.invalid_scope.toString(),
                "Scope is empty");
        }
        ImmutableSet<String> scope = optionalScope.get();
        if (!scope.contains(EXPECTED_SCOPE)) {
            return oidcError(
                context.getResponse(),
                oidcAuthCodeRequest,
                OAuth2ErrorCodes.invalid_scope.toString(),
                String.format("Scope '%s' is missing", EXPECTED_SCOPE));
        }

        // cancel

        boolean cancel =
            oidcAuthCodeRequest.getParam("cancel")
                .map(Boolean::parseBoolean)
                .orElse(false);
        // Boolean.parseBoolean is true only for "true" in any case, so cancel=yes or cancel=1 does
        // not cancel; a real cancel is reported as access_denied to the client.
        if (cancel) {
            return oidcError(
                context.getResponse(),
                oidcAuthCodeRequest,
                OAuth2ErrorCodes.access_denied.toString(),
                CANCELLED_AUTH_ERROR_DESCRIPTION);
        }


        return true;
    }

    /**
     * Reuses an existing subject if it satisfies max_age and its user can still be loaded, issuing
     * a code with challenged=false; otherwise it sends the user to the authn engine.
     */
    @Nullable
    private static Void authorizeSessionSubject(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest,
        @Nonnull Subject subject)
        throws Exception {

        // check max age

        Optional<Long> optionalMaxAge = oidcAuthCodeRequest.getMaxAge();
        if (optionalMaxAge.isPresent()) {
            long maxAge = optionalMaxAge.get();
            long now = Instant.now().getEpochSecond();
            long authTime = subject.getTimestamp().getEpochSecond();
            // Negative max_age is clamped to 0. Example: maxAge=300 and authTime=1000; at now=1400
            // the age is 400 > 300, so re-authentication is forced, while at now=1250 the age of
            // 250 passes; maxAge=0 passes only within the same second.
            if ((now - authTime) > Math.max(0, maxAge)) {
                LOG.debugf(
                    "Client is requesting we re-authenticate the user since maxAge='%d', now='%d' and authTime='%d' - redirecting to the authn engine",
                    maxAge,
                    now,
                    authTime);
                return redirectToAuthentication(context, oidcAuthCodeRequest);
            }
        }

        // get user

        String userName = subject.getUserName();
        String userSourceProfileName = subject.getUserSourceProfileName();
        OIDCProvider oidcProvider = context.getOidcProvider();
        Optional<User> optUser = getUser(oidcProvider, userName, userSourceProfileName);
        // An empty result covers both a missing user source and a lookup failure, and both lead to
        // re-authentication rather than an error.
        if (optUser.isEmpty()) {
            // this could be that failover is underway and the user source is not ready yet
            LOG.debug("Unable to find user. Redirecting to the authn engine in case this is due to failover.");
            return redirectToAuthentication(context, oidcAuthCodeRequest);
        }

        // redirect to client app with auth code

        User user = optUser.get();
        return redirectToClient(context, oidcAuthCodeRequest, subject, user, false);
    }

    /**
     * With remember-me enabled and a remembered subject present, the session is reset and given
     * that subject. The subject then goes through the same max_age and user-lookup checks as a
     * session subject. In every other case the user is sent to the authn engine.
     */
    @Nullable
    private static Void authorizeRememberedSubject(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest)
        throws Exception {

        if (context.isRememberMeEnabled()) {

            LOG.debug("Remember me is enabled - checking if user is remembered");
            Optional<? extends Subject> optSubject = context.getRememberedSubject();
            if (optSubject.isPresent()) {

                // authenticate session, and redirect back to requesting application
                // with a call back with a authorization code.

                Subject subject = optSubject.get();
                LOG.debugf("User '%s' is remembered", subject);
                OIDCProviderSession session = context.resetSession();
                session.setSubject(subject);
                return authorizeSessionSubject(context, oidcAuthCodeRequest, subject);

            } else {

                // user not authenticated - go to authn engine

                LOG.debug("User is not remembered - redirecting to the authn engine");
                return redirectToAuthentication(context, oidcAuthCodeRequest);
            }

        } else {

            // go to authn engine
            LOG.debug("Remember me is not enabled - redirecting to the authn engine");
            return redirectToAuthentication(context, oidcAuthCodeRequest);
        }
    }

    /**
     * The decision order is prompt=login, then an authenticated session subject, then remember-me;
     * a forced login wins even over a valid session.
     */
    @Nullable
    private static Void authorizeRequest(
        @Nonnull IdpRequestContext context,
        @Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest)
        throws Exception {

        // check if forcing login

        String clientId = oidcAuthCodeRequest.getClientId();
        Optional<ImmutableSet<String>> optionalPrompt = oidcAuthCodeRequest.getPrompt();
        if (optionalPrompt.isPresent()) {
            ImmutableSet<String> prompt = optionalPrompt.get();
            // prompt is a set, so "login" forces authentication wherever it appears, e.g.
            // prompt="consent login".
            if (prompt.contains("login")) {
                LOG.debugf(
                    "Client '%s' is requesting we re-authenticate the user since prompt=login - redirecting to the authn engine",
                    clientId);
                return redirectToAuthentication(context, oidcAuthCodeRequest);
            }
        }

        // check session

        LOG.debug("Client does not want to force re-authentication of the user. Checking if the user has a session.");
        Optional<OIDCProviderSession> optSession = context.getSession();
        if (optSession.isPresent()) {
            LOG.debug("User has a session - checking if the session is authenticated");
            OIDCProviderSession session = optSession.get();
            Optional<? extends Subject> optSubject = session.getSubject();
            if (optSubject.isPresent()) {

                // authenticate user, and redirect back to requesting application
                // with a call back with a authorization code.

                Subject subject = optSubject.get();
                LOG.debugf("User '%s' has an authenticated session", subject);
                return authorizeSessionSubject(context, oidcAuthCodeRequest, subject);

            } else {

                // a session, but without an authenticated subject.

                LOG.debug("User does not have an authenticated session - checking if remember me is enabled");
                return authorizeRememberedSubject(context, oidcAuthCodeRequest);
            }

        } else {

            // no session

            LOG.debug("User does not have a session - checking if remember me is enabled");
            return authorizeRememberedSubject(context, oidcAuthCodeRequest);
        }
    }

    /**
     * A returning challenge token is checked before the incoming URI is parsed, and its stored
     * request is used instead. Such requests are stored only by redirectToAuthentication, which is
     * reached only after isRequestValid has passed.
     */
    @Nullable
    private static Object authorizationEndpoint(@Nonnull IdpRequestContext context) throws Exception {
        LOG.trace("Authorization requested");

        // first, check if the current request contains a valid authentication challenge

        Optional<PendingAuthenticationChallenges.Entry> optPendingAuthnChallenge =
            getPendingAuthenticationChallengeFromToken(context);
        if (optPendingAuthnChallenge.isPresent()) {
            LOG.debug("Request contains valid authentication challenge token");

            // set auth flag for current session, and redirect back to requesting application
            // with a call back with a authorization code.

            PendingAuthenticationChallenges.Entry pendingAuthnChallenge = optPendingAuthnChallenge.get();
            Optional<PendingAuthenticationChallenges.AuthenticatedSubject> optAuthenticatedSubject =
                getSubject(context, pendingAuthnChallenge);
            // If the challenge has no authenticated subject, control falls through and the current
            // URI is handled as a fresh authorization request.
            if (optAuthenticatedSubject.isPresent()) {
                PendingAuthenticationChallenges.AuthenticatedSubject authenticatedSubject =
                    optAuthenticatedSubject.get();
                Subject subject = authenticatedSubject.getAsSubject();
                return redirectToClient(
                    context,
                    pendingAuthnChallenge.oidcAuthCodeRequest,
                    subject,
                    authenticatedSubject.authenticatedUser,
                    true);
            }
        }

        RequestContext req = context.getRequest();
        URI incomingRequestUri = req.getRequestUri();
        // A malformed request URI makes fromUri throw, and the exception propagates out of the
        // handler.
        OIDCAuthCodeRequest oidcAuthCodeRequest = OIDCAuthCodeRequest.fromUri(incomingRequestUri);
        boolean requestValid = isRequestValid(context, oidcAuthCodeRequest);
        if (!requestValid) {
            return null;
        }

        String clientId = oidcAuthCodeRequest.getClientId();
        // client-id is put in the thread-local MDC only while authorizing, and removed in finally
        // so it does not leak into later log lines on the same thread.
        try {
            MDC.put("client-id", clientId);
            LOG.debugf("Request is valid. Authorizing OIDCAuthCodeRequest '%s'.", oidcAuthCodeRequest);
            return authorizeRequest(context, oidcAuthCodeRequest);
        } finally {
            MDC.remove("client-id");
        }
    }

    /**
     * Returns a plain-text body when no post-logout redirect is given, or null after redirecting.
     */
    @Nullable
    private static Object logout(@Nonnull IdpRequestContext context)
        throws URISyntaxException, ParseFromUriException, IOException {
        LOG.trace("Logout requested");

        RequestContext req = context.getRequest();
        HttpServletResponse res = context.getResponse();
        URI requestUri = req.getRequestUri();
        OIDCEndSessionRequest oidcEndSessionRequest = OIDCEndSessionRequest.fromUri(requestUri);

        URI redirectUri = oidcEndSessionRequest.getPostLogoutRedirectUri().orElse(null);
        if (redirectUri != null) {
            // The redirect is validated before anything is invalidated, so a bad
            // post_logout_redirect_uri leaves the session and remembered subject intact.
            if (!EXPECTED_REDIRECT_URI_PATTERN.matcher(redirectUri.toString()).matches()) {
                badRequest(res, "Bad redirect_uri");
                return null;
            }
        }

        // The session is always invalidated; the remembered subject is cleared only when
        // remember-me is enabled.
        context.invalidateSession();
        if (context.isRememberMeEnabled()) {
            context.invalidateRememberedSubject();
        }

        if (redirectUri == null) {

            // there is no redirect URI, so respond with a plain message
            return "Logout successful";

        } else {

            // State is added only when the logout request carried one, and setParameter replaces
            // any state already present in the redirect URI.
            URIBuilder uriBuilder = new URIBuilder(redirectUri);
            oidcEndSessionRequest.getState()
                .ifPresent(state -> uriBuilder.setParameter("state", state));
            res.sendRedirect(uriBuilder.build().toString());
            return null;

        }
    }
}
