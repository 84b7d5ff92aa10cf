/*
 * Serves the login page and the JSON endpoints of a token-driven sign-in flow mounted on an IdP
 * route group. Each JSON handler reads a body carrying a token and looks up an entry in the
 * session's PendingAuthenticationChallenges. The next-challenge, submit-challenge and
 * update-password handlers remove that entry and re-add it under a fresh token, which they return
 * to the client. Submitting a challenge authenticates against the provider's user source and
 * stores on the entry either an authenticated subject or, when the password has expired, a reset
 * subject. Next-challenge then reports which state the entry is in, and the policy and history
 * endpoints only read the entry.
 */
package com.garvozo.ignition.gateway.auth.authn.routes;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges.AuthenticatedSubject;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges.Entry;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges.PasswordResetSubject;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodConfig;
import com.garvozo.ignition.gateway.auth.authn.methods.ManagedAuthenticationMethod;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSession;
import com.garvozo.ignition.gateway.auth.route.IdpRequestContext;
import com.garvozo.ignition.gateway.auth.route.IdpRouteGroup;
import com.garvozo.ignition.gateway.auth.route.IdpRouteHandler;
import com.garvozo.ignition.gateway.authentication.UserSourceWrapper;
import com.garvozo.ignition.gateway.authentication.util.PasswordPolicyUtil;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.cobranding.CoBrandingResource;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.gateway.web.utils.FaviconUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

import static jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static jakarta.servlet.http.HttpServletResponse.SC_FORBIDDEN;
import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

/**
 * Route handlers for the default authentication flow.
 */
@SuppressWarnings("JavadocType")
public final class AuthenticationRoutes {
    /**
     * getAuthPage calls matches(), so the whole User-Agent must match; the leading and trailing .*
     * let the MSIE, Trident/ or IEMobile token appear anywhere. For example, a header containing
     * "Trident/7.0" matches and gets the not-supported page.
     */
    public static final Pattern UNSUPPORTED_BROWSER = Pattern.compile("(.*MSIE.*|.*Trident/.*|.*IEMobile.*)");

    /**
     * Only this value of the "app" query parameter switches the login page to the co-branding
     * stylesheet and favicon.
     */
    private static final String PERSPECTIVE = "perspective";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.AuthenticationRoutes");

    /**
     * One shared instance reads every request body and writes every response body; the registered
     * adapter builds AuthenticationChallengeConfig objects from a type name plus raw config JSON.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthenticationChallengeConfig.class, new AuthenticationChallengeConfig.GsonAdapter())
        .create();

    /**
     * The template is read lazily on first use and the memoized string is reused for later
     * requests instead of reading the resource again.
     */
    private static final Supplier<String> AUTH_PAGE =
        Suppliers.memoize(() -> loadPageFromResource("/authentication/authentication.html"));

    private static final Supplier<String> BROWSER_NOT_SUPPORTED_PAGE =
        Suppliers.memoize(() -> loadPageFromResource("/authentication/browser_not_supported.html"));

    /**
     * Throwing here blocks construction even through reflection, so the class is only a holder of
     * static handlers.
     */
    private AuthenticationRoutes() {
        throw new UnsupportedOperationException("Util classes should not be instantiated");
    }

    /**
     * The standard edition maps to "standard"; any other edition uses its enum name lowercased.
     * The result feeds both the React props and the __EDITION__ placeholder.
     */
    private static String getPlatformEdition() {
        if (PlatformEdition.isStandard()) {
            return "standard";
        }

        return PlatformEdition.get().name().toLowerCase();
    }

    /**
     * A missing resource becomes a NullPointerException carrying the same message, and a read
     * failure is wrapped in a RuntimeException; either way the memoized supplier's get() throws on
     * that request.
     */
    private static String loadPageFromResource(String resource) {
        try (InputStream is = Objects.requireNonNull(AuthenticationRoutes.class.getResourceAsStream(resource),
            () -> cannotLoadResourceMessage(resource))) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(cannotLoadResourceMessage(resource), e);
        }
    }

    private static String cannotLoadResourceMessage(String resource) {
        return String.format("Cannot load resource '%s'", resource);
    }

    /**
     * Builds the login HTML by replacing three markers in the cached template: favicon links, an
     * optional co-branding stylesheet, and a script that mounts the React authentication app with
     * JSON props.
     */
    private static String createAuthPage(RequestContext req) {
        String authHtml = AUTH_PAGE.get();

        // A missing app parameter becomes the empty string, so the PERSPECTIVE check below is
        // simply false.
        String app = req.getParameter("app") != null ? req.getParameter("app") : "";

        String coBrandingStyle = "";
        // The gateway favicon links are the default and stay unless co-branding for the
        // perspective app replaces them.
        String faviconLink = FaviconUtils.getGatewayFaviconLinks();

        boolean coBrandingEnabled = false;

        // co-branding is only available on compatible editions
        if (CoBrandingManager.isEditionCompatible()) {
            // coBrandingEnabled is reported to the page for any app on a compatible edition, while
            // the stylesheet and favicon only change when app is "perspective".
            CoBrandingResource coBrandingRecord = IgnitionGateway.get().getCoBrandingManager().getResource();
            coBrandingEnabled = coBrandingRecord.enabled();

            if (PERSPECTIVE.equals(app) && coBrandingEnabled) {
                coBrandingStyle = "<link rel=\"stylesheet\" href=\"/data/co-branding/co-branding.css\"/>";

                if (coBrandingRecord.favicon() != null) {
                    // The sizes attribute comes from the brand's favicon dimension, and %n appends
                    // the platform line separator after the tag.
                    faviconLink = String.format("<link rel=\"icon\" type=\"image/png\" sizes=\"%s\" "
                        + "href=\"/data/co-branding/favicon.png\"/>%n", coBrandingRecord.getFaviconBrandDimension());
                }
            }
        }

        // These props become the second argument of React.createElement, for example
        // {"platformEdition":"standard","coBrandingEnabled":false}.
        JsonObject props = new JsonObject();
        props.addProperty("platformEdition", getPlatformEdition());
        props.addProperty("coBrandingEnabled", coBrandingEnabled);

        String renderAuth = "<script>ReactDOM.createRoot(document.getElementById('app-container'))"
            + ".render(React.createElement(authentication.AuthenticationApp, "
            + GSON.toJson(props) + ", null));</script>";

        // String.replace swaps every occurrence of a marker; a marker missing from the template
        // leaves the page unchanged at that spot.
        return authHtml
            .replace("<!-- FAVICON LINK MARKER -->", faviconLink)
            .replace("<!-- CO BRANDING STYLES MARKER -->", coBrandingStyle)
            .replace("<!-- DYNAMIC MARKER -->", renderAuth);
    }

    /**
     * Fills the not-supported template with the edition and a display name derived from the app
     * parameter; a null or unrecognised value falls back to the default name.
     */
    private static String createBrowserNotSupportedPage(RequestContext req) {
        String browserNotSupportedHtml = BROWSER_NOT_SUPPORTED_PAGE.get();

        String app = req.getParameter("app");
        String appString;
        if (app == null) {
            appString = "Ignition";
        } else {
            appString = switch (app) {
                case "designer" -> "the Designer";
                case "client" -> "the Vision Client";
                case "perspective" -> "Perspective";
                case "gateway" -> "the Gateway Web Interface";
                default -> "Ignition";
            };
        }

        return browserNotSupportedHtml
            .replace("__EDITION__", getPlatformEdition())
            .replace("__LOGIN_CLIENT_NAME__", appString);
    }

    /**
     * Handler for GET /login. A matching old-browser User-Agent gets the not-supported page; any
     * other request, including one without a User-Agent header, gets the login app.
     */
    private static String getAuthPage(IdpRequestContext context) {
        RequestContext requestContext = context.getRequestContext();

        String userAgent = requestContext.getRequest().getHeader("User-Agent");
        if (userAgent != null && UNSUPPORTED_BROWSER.matcher(userAgent).matches()) {
            return createBrowserNotSupportedPage(requestContext);
        }
        return createAuthPage(requestContext);
    }

    /**
     * Writes the password policy of the user whose pending entry holds a reset subject. The entry
     * is only read with get(), so the token is neither consumed nor rotated. The Void result is
     * always null because all output goes straight to the response.
     */
    private static Void streamPasswordPolicy(IdpRequestContext context) throws Exception {
        HttpServletResponse res = context.getResponse();
        RequestContext req = context.getRequestContext();
        HttpServletRequest request = req.getRequest();

        // The body is parsed before the session check, so a parse failure leaves the handler as an
        // exception instead of a 400 response.
        TokenBearingMessage tokenBearingMessage = GSON.fromJson(request.getReader(), TokenBearingMessage.class);

        Optional<? extends OIDCProviderSession> optSession = context.getSession();

        if (optSession.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid session");
            return null;
        }
        OIDCProviderSession session = optSession.get();

        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();
        // get() leaves the entry under the same token, so the client can call this endpoint
        // repeatedly during a reset.
        Optional<Entry> optionalPendingAuthChallenge = pendingAuthenticationChallenges.get(tokenBearingMessage.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid token");
            return null;
        }

        var entry = optionalPendingAuthChallenge.get();

        // Get and deconstruct the reset request
        PasswordResetSubject subject = entry.resetSubject.get();
        // Only the password-expired path in challenge sets a reset subject, so fresh or already
        // authenticated entries are rejected here.
        if (subject == null) {
            res.sendError(SC_BAD_REQUEST, "Invalid policy request");
            return null;
        }

        GatewayContext gatewayContext = req.getGatewayContext();

        UserSourceProfile profile;
        try {
            // The code treats an IllegalArgumentException from getProfile as an unknown user
            // source name and answers 500.
            profile = gatewayContext.getUserSourceManager().getProfile(subject.userSource());
        } catch (IllegalArgumentException ex) {
            String missingUserSource = "Unable to retrieve password policy for user '%s: missing user source '%s' " +
                "for internal IdP '%s'";
            LOG.debugf(missingUserSource, subject.userName(), subject.userSource(), context.getOidcProvider().getName());
            res.sendError(SC_INTERNAL_SERVER_ERROR, "Invalid user source");
            return null;
        }

        // try-with-resources closes the JsonWriter, and with it the response writer, once the
        // policy record is written.
        try (JsonWriter writer = new JsonWriter(res.getWriter())) {
            GSON.toJson(PasswordPolicyUtil.getPasswordPolicy(profile, gatewayContext),
                PasswordPolicyUtil.PasswordPolicyRecord.class, writer);
        }
        return null;
    }

    /**
     * Checks the specified new password against the password history policy of the target user.
     */
    private static boolean validatePasswordHistory(IdpRequestContext context) throws Exception {
        // Returns false after each error response; otherwise the result, and whatever
        // PasswordPolicyUtil writes to the response, come from the history check. Like
        // streamPasswordPolicy, it only reads the entry and does not rotate the token.
        HttpServletRequest request = context.getRequest();
        HttpServletResponse res = context.getResponse();

        Optional<? extends OIDCProviderSession> optSession = context.getSession();

        if (optSession.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid session");
            return false;
        }

        OIDCProviderSession session = optSession.get();
        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();

        // The body carries both the token and the candidate new password.
        PasswordHistoryValidationRequest validationRequest =
            GSON.fromJson(request.getReader(), PasswordHistoryValidationRequest.class);

        Optional<Entry> optionalPendingAuthChallenge =
            pendingAuthenticationChallenges.get(validationRequest.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid token");
            return false;
        }
        var entry = optionalPendingAuthChallenge.get();

        // Get and deconstruct the reset request
        PasswordResetSubject subject = entry.resetSubject.get();
        if (subject == null) {
            res.sendError(SC_BAD_REQUEST, "Invalid validation request");
            return false;
        }

        UserSourceWrapper profile;
        try {
            // The profile is looked up through IgnitionGateway.get() and comes back as a
            // UserSourceWrapper; its underlying profile is what the history check receives.
            profile = IgnitionGateway.get().getUserSourceManager().getProfile(subject.userSource());
        } catch (IllegalArgumentException ex) {
            String missingUserSource = "Unable to validate password history for user '%s: missing user source '%s' " +
                "for internal IdP '%s'";
            LOG.debugf(missingUserSource, subject.userName(), subject.userSource(), context.getOidcProvider().getName());
            res.sendError(SC_INTERNAL_SERVER_ERROR, "Invalid user source");
            return false;
        }

        // The user must exist before the history check runs; a missing user answers 500 with a
        // debug log naming the user, source and provider.
        Optional<User> user = profile.getUser(subject.userName());
        if (user.isEmpty()) {
            String missingUser = "Unable to validate password history for user '%s:missing user for user source " +
                "'%s' for internal IdP '%s'";
            LOG.debugf(missingUser, subject.userName(), subject.userSource(),
                context.getOidcProvider().getName());
            res.sendError(SC_INTERNAL_SERVER_ERROR, "Invalid user for user source");
            return false;
        }

        return PasswordPolicyUtil.validatePasswordHistory(subject.userName(), validationRequest.password,
            profile.getProfile(), res);
    }

    /**
     * Changes an expired password for the user recorded in the entry's reset subject. The token is
     * consumed and the entry re-added under a fresh token before any lookup, so every later
     * outcome, failure or success, hands the client a usable token. On success the reset subject
     * is replaced by an authenticated subject, which getNextChallenge then reports as complete.
     */
    private static Void updatePassword(IdpRequestContext context) throws Exception {
        RequestContext req = context.getRequestContext();
        HttpServletResponse res = context.getResponse();
        HttpServletRequest request = req.getRequest();

        Reader reader = request.getReader();
        PasswordUpdateRequest updateRequest = GSON.fromJson(reader, PasswordUpdateRequest.class);

        Optional<? extends OIDCProviderSession> optSession = context.getSession();

        if (optSession.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid session");
            return null;
        }

        OIDCProviderSession session = optSession.get();
        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();

        // remove() makes the submitted token single-use; sending the same token again gets 400
        // "Invalid token".
        Optional<Entry> optionalPendingAuthChallenge = pendingAuthenticationChallenges.remove(updateRequest.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid token");
            return null;
        }

        var entry = optionalPendingAuthChallenge.get();

        // Get and deconstruct the reset request
        PasswordResetSubject subject = entry.resetSubject.get();
        // On this path the entry has already been removed and is not re-added, so its token is
        // gone.
        if (subject == null) {
            res.sendError(SC_BAD_REQUEST, "Invalid validation request");
            return null;
        }

        // re-add the entry under a fresh token, used for every response below
        String token = pendingAuthenticationChallenges.add(entry);

        String userSource = subject.userSource();
        String userName = subject.userName();

        UserSourceProfile profile;
        try {
            profile = req.getGatewayContext().getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException ex) {
            String missingUserSource = "Unable to update password for user '%s: missing user source '%s' " +
                "for internal IdP '%s'";
            LOG.debugf(missingUserSource, userName, userSource, context.getOidcProvider().getName());
            // Failures from here on are written as a ChallengeResponse with success false and the
            // fresh token, not as HTTP errors, so the client can retry.
            return streamFailedResponse(res, token);
        }

        Optional<User> optUser = profile.getUser(userName);
        if (optUser.isEmpty()) {
            String missingUser = "Unable to update password for user '%s: missing user for user source '%s' " +
                "for internal IdP '%s'";
            LOG.debugf(missingUser, userName, userSource, context.getOidcProvider().getName());
            return streamFailedResponse(res, token);
        }

        try {
            // Change the requisite password
            profile.alterPassword(optUser.get(), updateRequest.oldPassword, updateRequest.newPassword);

            // Now we've successfully changed the password, update the pending challenge entry to have an
            // authenticated subject
            AuthenticatedUser authenticatedUser = new BasicAuthenticatedUser(optUser.get(), new Date());
            // The auth methods recorded when the expiry was detected carry over into the
            // authenticated subject.
            entry.subject.set(new AuthenticatedSubject(authenticatedUser, subject.authMethods()));
            // getNextChallenge checks resetSubject before subject, so while it is still set the
            // entry would keep reporting an expired password instead of completion.
            entry.resetSubject.set(null);  // and now we can clear the reset subject

            return streamSuccessResponse(res, token);

        } catch (Exception e) {
            String message = String.format("Unable to update password for user '%s' for user source '%s' for "
                + "internal IdP '%s'", userName, userSource, context.getOidcProvider().getName());
            LOG.debug(message, e);
            return streamFailedResponse(res, token);
        }
    }

    /**
     * Mounts six routes: GET /login for HTML and five POST endpoints returning JSON. All are
     * OPEN_ROUTE and nocache, so access depends on the session and token checks inside each
     * handler.
     */
    public static void mountRoutes(IdpRouteGroup routes) {
        routes.newRoute("/login")
            .type("text/html")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::getAuthPage)
            .nocache()
            .mount();

        routes.newRoute("/password-policy")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::streamPasswordPolicy)
            .nocache()
            .mount();

        routes.newRoute("/next-challenge")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::getNextChallenge)
            .nocache()
            .mount();

        // The :type path segment is read in challenge through req.getParameter("type") and matched
        // to one of the provider's auth methods.
        routes.newRoute("/submit-challenge/:type")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::challenge)
            .nocache()
            .mount();

        routes.newRoute("/validate-password-history")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::validatePasswordHistory)
            .nocache()
            .mount();

        routes.newRoute("/update-password")
            .type("application/json")
            .method(HttpMethod.POST)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler((IdpRouteHandler) AuthenticationRoutes::updatePassword)
            .nocache()
            .mount();
    }

    /**
     * Closing the JsonWriter also closes the response writer after the single JSON object is
     * written.
     */
    private static void streamNextChallengeResponse(HttpServletResponse res, NextChallengeResponse nextChallenge)
        throws IOException {
        try (JsonWriter writer = new JsonWriter(res.getWriter())) {
            GSON.toJson(nextChallenge, NextChallengeResponse.class, writer);
        }
    }

    /**
     * Shared by the success and failure helpers; it writes one object holding the token and the
     * success flag.
     */
    private static void streamResponse(HttpServletResponse res, ChallengeResponse challengeResponse)
        throws IOException {
        JsonWriter writer = new JsonWriter(res.getWriter());
        GSON.toJson(challengeResponse, ChallengeResponse.class, writer);
    }

    /**
     * Returning a null Void lets handlers finish with a single return streamSuccessResponse(...)
     * statement.
     */
    private static Void streamSuccessResponse(HttpServletResponse res, String token) throws IOException {
        ChallengeResponse challengeResponse = new ChallengeResponse(token, true);
        streamResponse(res, challengeResponse);
        return null;
    }

    /**
     * Used whenever the token has already been rotated, so a failed attempt still gives the client
     * the token for its next request.
     */
    private static Void streamFailedResponse(HttpServletResponse res, String token) throws IOException {
        ChallengeResponse challengeResponse = new ChallengeResponse(token, false);
        streamResponse(res, challengeResponse);
        return null;
    }

    /**
     * Consumes the token, re-adds the entry under a fresh token and reports one of three states.
     * For an entry with no subject and no reset subject, the response has complete false and lists
     * the config of every auth method on the provider. For a reset subject it has passwordExpired
     * true, and for an authenticated subject complete true.
     */
    private static @Nullable Void getNextChallenge(IdpRequestContext context) throws IOException {
        RequestContext req = context.getRequestContext();
        HttpServletRequest request = req.getRequest();
        HttpServletResponse res = context.getResponse();

        Reader reader = request.getReader();
        NextChallengeRequest nextChallengeRequest = GSON.fromJson(reader, NextChallengeRequest.class);

        Optional<? extends OIDCProviderSession> optSession = context.getSession();
        if (optSession.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid session");
            return null;
        }
        OIDCProviderSession session = optSession.get();

        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();
        // remove() makes the token single-use here too; the entry comes back below under a new
        // token in every branch that gets past this check.
        Optional<Entry> optionalPendingAuthChallenge =
            pendingAuthenticationChallenges.remove(nextChallengeRequest.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid token");
            return null;
        }

        Entry pendingAuthenticationChallenge = optionalPendingAuthChallenge.get();

        // Get and deconstruct the reset and challenge results
        AuthenticatedSubject subject = pendingAuthenticationChallenge.subject.get();
        PasswordResetSubject resetSubject = pendingAuthenticationChallenge.resetSubject.get();

        OIDCProvider oidcProvider = context.getOidcProvider();

        // This flag is the context's remember-me setting, not the per-entry value that challenge
        // stores from the client's request.
        boolean rememberMe = context.isRememberMeEnabled();
        if (subject == null && resetSubject == null) {
            // Every auth method of the provider is offered, each mapped to its config for the
            // client to render.
            ImmutableList<AuthenticationMethodConfig> nextChallengeConfigs = oidcProvider.getAuthMethods().stream()
                .<AuthenticationMethodConfig>map(ManagedAuthenticationMethod::config)
                .collect(ImmutableList.toImmutableList());

            // no subject and no reset request, send down the next challenge
            String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);
            NextChallengeResponse nextChallengeResponse = new NextChallengeResponse(token, rememberMe,
                nextChallengeConfigs);
            streamNextChallengeResponse(res, nextChallengeResponse);
        } else {
            String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);
            // The reset subject is checked first, so an entry holding both a reset subject and a
            // subject reports an expired password with a null nextChallenge, which the default
            // Gson settings leave out of the JSON.
            NextChallengeResponse nextChallengeResponse = (resetSubject != null)
                ? new NextChallengeResponse(token, false, rememberMe, true, null)
                : new NextChallengeResponse(token, rememberMe);
            streamNextChallengeResponse(res, nextChallengeResponse);
        }

        return null;
    }

    /**
     * Returns empty for a blank actor (null, empty or whitespace) without calling the user source,
     * for any ordinary authentication exception, and for a null result. Only
     * PasswordExpiredException escapes, because challenge handles it separately.
     */
    private static Optional<AuthenticatedUser> authenticate(UserSourceProfile userSourceProfile,
                                                            AuthChallenge authChallenge)
        throws PasswordExpiredException {

        String actor = authChallenge.getActor();
        if (StringUtils.isBlank(actor)) {
            return Optional.empty();
        }

        AuthenticatedUser authenticatedUser;
        try {
            authenticatedUser = userSourceProfile.authenticate(authChallenge);
        } catch (PasswordExpiredException e) {
            LOG.debug("Password expired", e);
            // this needs to be surfaced up to challenge() to be handled as a special cased scenario
            throw e;
        } catch (Exception e) {  // swallow any exception thrown when authenticating
            LOG.debug("Authentication failed", e);
            return Optional.empty();
        }

        return Optional.ofNullable(authenticatedUser);
    }

    /**
     * Handles POST /submit-challenge/:type, checking in order: type present (400), known auth
     * method (403), session (403), parseable body (400), known token (400), and no pending reset
     * (400). After those checks the token is rotated. A missing user source or failed login then
     * answers success false with the new token, while a password-expired login records a reset
     * subject and answers success true.
     */
    private static Void challenge(IdpRequestContext context) throws IOException {
        RequestContext req = context.getRequestContext();
        HttpServletRequest request = req.getRequest();
        HttpServletResponse res = context.getResponse();

        String type = req.getParameter("type");
        if (type == null) {
            res.sendError(SC_BAD_REQUEST, "Missing challenge type");
            return null;
        }

        OIDCProvider oidcProvider = context.getOidcProvider();
        Optional<ManagedAuthenticationMethod> optAuthMethod = oidcProvider.getAuthMethod(type);
        if (optAuthMethod.isEmpty()) {
            res.sendError(SC_FORBIDDEN, "Invalid challenge type");
            return null;
        }
        ManagedAuthenticationMethod authMethod = optAuthMethod.get();

        Optional<? extends OIDCProviderSession> optSession = context.getSession();
        if (optSession.isEmpty()) {
            res.sendError(SC_FORBIDDEN, "Invalid session");
            return null;
        }
        OIDCProviderSession session = optSession.get();

        PendingAuthenticationChallenges pendingAuthenticationChallenges = session.getPendingAuthenticationChallenges();

        Reader reader = request.getReader();
        ChallengeRequest challengeRequest;
        try {
            // Unlike the other handlers, a malformed body here is caught and answered with 400
            // rather than propagating.
            challengeRequest = GSON.fromJson(reader, ChallengeRequest.class);
        } catch (JsonParseException e) {
            res.sendError(SC_BAD_REQUEST, "Invalid challenge request payload");
            return null;
        }

        Optional<Entry> optionalPendingAuthChallenge =
            pendingAuthenticationChallenges.remove(challengeRequest.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(SC_BAD_REQUEST, "Invalid token");
            return null;
        }

        var pendingAuthenticationChallenge = optionalPendingAuthChallenge.get();
        // An entry awaiting a password reset cannot take further challenges; having been removed
        // above, it is not re-added on this path.
        if (pendingAuthenticationChallenge.resetSubject.get() != null) {
            res.sendError(SC_BAD_REQUEST, "Invalid challenge request");
            return null;
        }

        // The client id is only used in the log message for a missing user source.
        String clientId = pendingAuthenticationChallenge.oidcAuthCodeRequest.getClientId();

        // The token is rotated before the remaining checks so that the failure and success
        // responses below carry a token the client can use.
        String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);

        Optional<UserSourceProfile> optionalUserSourceProfile = oidcProvider.getUserSource();
        if (optionalUserSourceProfile.isEmpty()) {
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG,
                String.format("Unable to find user source for client '%s' - check the config", clientId));
            return streamFailedResponse(res, token);
        }

        UserSourceProfile userSourceProfile = optionalUserSourceProfile.get();

        AuthChallenge authChallenge;
        try {
            // The auth method turns the raw challenge JSON into an AuthChallenge; any exception
            // becomes 400, and the new token is not sent in that response.
            authChallenge = authMethod.createChallenge(challengeRequest.challenge);
        } catch (Exception e) {
            res.sendError(SC_BAD_REQUEST, "Invalid auth challenge");
            return null;
        }

        try {
            Optional<AuthenticatedUser> optionalAuthenticatedUser = authenticate(userSourceProfile, authChallenge);
            if (optionalAuthenticatedUser.isEmpty()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debugf("Failed authentication attempt for user '%s'", authChallenge.getActor());
                }

                // A failed attempt leaves the entry without a subject, so a following
                // next-challenge call offers the challenges again.
                return streamFailedResponse(res, token);
            }

            var authenticatedUser = optionalAuthenticatedUser.get();
            // The reference identifiers of the method that succeeded are recorded with the user in
            // the subject.
            ImmutableList<String> authMethods = authMethod.referenceIdentifiers();

            AuthenticatedSubject subject = new AuthenticatedSubject(authenticatedUser, authMethods);
            pendingAuthenticationChallenge.subject.set(subject);
        } catch (PasswordExpiredException ex) {
            // Without a username the entry is not marked for reset, and the client just sees a
            // failure.
            Optional<String> optUser = ex.getUsername();
            if (optUser.isEmpty()) {
                if (LOG.isDebugEnabled()) {
                    String missingUserOnException = "Unable to retrieve user for user '%s' for user source '%s'" +
                        "for internal IdP '%s' when password reset detected.";
                    LOG.debugf(missingUserOnException, authChallenge.getActor(), userSourceProfile.getName(),
                        context.getOidcProvider().getName());
                }
                return streamFailedResponse(res, token);
            }

            String userName = optUser.get();
            // The user source named by the exception wins, with the provider's user source name as
            // fallback; for example, with no source on the exception and a profile named
            // "default", the reset subject records "default".
            String userSource = ex.getUserSource().orElseGet(userSourceProfile::getName);

            // Stash the reset request, we'll need it to resume integrating the password update
            ImmutableList<String> authMethods = authMethod.referenceIdentifiers();
            // updatePassword later reads these three values to find the user and to build the
            // authenticated subject once the password is changed.
            PasswordResetSubject subject = new PasswordResetSubject(userName, userSource, authMethods);
            pendingAuthenticationChallenge.resetSubject.set(subject);
        }

        // Remember-me is stored only when both the context allows it and the request sent true; a
        // null or false field gives false. Both the authenticated and the reset paths reach this
        // line, while earlier failures return before it.
        boolean rememberMe = context.isRememberMeEnabled() && challengeRequest.isRememberMe();

        pendingAuthenticationChallenge.rememberMe.set(rememberMe);

        // Success is also sent for the password-expired case; the client learns of the expiry from
        // the passwordExpired flag of the next-challenge response.
        return streamSuccessResponse(res, token);
    }

    /**
     * Typed config holding a type name and raw JSON; it is only built by its GsonAdapter when the
     * shared Gson deserializes this type.
     */
    private static class AuthenticationChallengeConfig extends AbstractTypedConfig {

        private AuthenticationChallengeConfig(String type, JsonElement config) {
            super(type, config);
        }

        private static final class GsonAdapter
            extends AbstractTypedConfig.AbstractGsonAdapter<AuthenticationChallengeConfig> {

            @Override
            protected AuthenticationChallengeConfig create(String type, JsonElement config) {
                return new AuthenticationChallengeConfig(type, config);
            }
        }
    }

    /**
     * Base of every request and response body here; its token field is the handle that each
     * handler uses to look up the session's pending entry.
     */
    private static class TokenBearingMessage {
        public final String token;

        private TokenBearingMessage(String token) {
            this.token = token;
        }
    }

    private static class NextChallengeRequest extends TokenBearingMessage {
        private NextChallengeRequest(String token) {
            super(token);
        }
    }

    /**
     * The three constructors match the three states in getNextChallenge: (token, rememberMe) means
     * complete, (token, rememberMe, configs) means more challenges, and the five-argument form is
     * used directly for an expired password.
     */
    private static class NextChallengeResponse extends TokenBearingMessage {
        public final boolean complete;
        public final ImmutableList<AuthenticationMethodConfig> nextChallenge;
        public final boolean rememberMe;
        public final boolean passwordExpired;

        private NextChallengeResponse(String token, boolean rememberMe) {
            this(token, true, rememberMe, false, null);
        }

        private NextChallengeResponse(String token, boolean rememberMe,
                                      ImmutableList<AuthenticationMethodConfig> nextChallenge) {
            this(token, false, rememberMe, false, nextChallenge);
        }

        private NextChallengeResponse(String token, boolean complete, boolean rememberMe, boolean passwordExpired,
                                      ImmutableList<AuthenticationMethodConfig> nextChallenge) {
            super(token);
            this.complete = complete;
            this.rememberMe = rememberMe;
            this.nextChallenge = nextChallenge;
            this.passwordExpired = passwordExpired;
        }
    }

    private static class ChallengeRequest extends TokenBearingMessage {
        /**
         * Boxed so that a field missing from the JSON stays null; isRememberMe treats that as
         * false.
         */
        public final Boolean rememberMe;
        /**
         * Kept as raw JSON because only the chosen auth method knows its shape, in
         * createChallenge.
         */
        public final JsonElement challenge;

        ChallengeRequest(String token, Boolean rememberMe, JsonElement challenge) {
            super(token);
            this.rememberMe = rememberMe;
            this.challenge = challenge;
        }

        boolean isRememberMe() {
            return Boolean.TRUE.equals(rememberMe);
        }
    }

    private static class PasswordHistoryValidationRequest extends TokenBearingMessage {
        /**
         * The candidate new password checked against the user's password history.
         */
        public final String password;

        PasswordHistoryValidationRequest(String token, String password) {
            super(token);
            this.password = password;
        }
    }

    private static class PasswordUpdateRequest extends TokenBearingMessage {
        /**
         * Both passwords go unchanged to alterPassword on the user source profile.
         */
        public final String oldPassword;
        public final String newPassword;

        PasswordUpdateRequest(String token, String oldPassword, String newPassword) {
            super(token);
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }

    private static class ChallengeResponse extends TokenBearingMessage {
        /**
         * False for any failed attempt; the token is present either way, so the client always has
         * one for its next call.
         */
        public final boolean success;

        private ChallengeResponse(String token, boolean success) {
            super(token);
            this.success = success;
        }
    }
}
