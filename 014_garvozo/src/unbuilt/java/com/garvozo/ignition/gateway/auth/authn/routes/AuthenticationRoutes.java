/*
 * Serves the login page and three JSON POST endpoints that drive a token-based login flow inside
 * an OIDC provider session. Each POST parses its body with the shared Gson, removes the pending
 * challenge entry keyed by the request token from the session's PendingAuthenticationChallenges,
 * and adds it back, replying with the token that add returns. The client must therefore send the
 * token from each response in its next request. The credential endpoints check credentials against
 * the provider's user source and, on success, store an authenticated subject and a remember-me
 * flag on the entry. /next-challenge then reports either completion or the ordered challenges to
 * present.
 */
package com.garvozo.ignition.gateway.auth.authn.routes;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.AuthenticationMethod;
import com.garvozo.ignition.gateway.auth.authn.PendingAuthenticationChallenges;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSession;
import com.garvozo.ignition.gateway.auth.route.IdpRequestContext;
import com.garvozo.ignition.gateway.auth.route.IdpRouteGroup;
import com.garvozo.ignition.gateway.auth.route.IdpRouteHandler;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Holder for route setup and request handling. The private constructor throws, so even a
 * reflective instantiation fails.
 */
public final class AuthenticationRoutes {

    /**
     * getAuthPage calls matches(), so the whole User-Agent must match; the surrounding .* in each
     * alternative lets the token appear anywhere in the header.
     */
    public static final Pattern UNSUPPORTED_BROWSER = Pattern.compile("(.*MSIE.*|.*Trident/.*|.*IEMobile.*)");

    /**
     * Shared by the page helpers, getNextChallenge and the authenticators for debug and error
     * output.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.AuthenticationRoutes");

    /**
     * One Gson for every read and write in this class. The adapter registration makes
     * AuthenticationChallengeConfig values inside a NextChallengeResponse go through the
     * AbstractTypedConfig adapter instead of Gson's default reflective field mapping.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthenticationChallengeConfig.class, new AuthenticationChallengeConfig.GsonAdapter())
        .create();

    /**
     * Rendered login page, null until the first supported-browser request. The page depends only
     * on the bundled template and the platform edition, so once set it is served unchanged to
     * everyone.
     */
    private static final AtomicReference<String> AUTH_PAGE = new AtomicReference<>();

    private AuthenticationRoutes() {
        throw new UnsupportedOperationException("Util classes should not be instantiated");
    }

    /**
     * Yields "standard" for the standard edition and otherwise the lowercase enum constant name,
     * so a constant FOO becomes "foo". The same string feeds the React props and the __EDITION__
     * placeholder.
     */
    private static String getPlatformEdition() {
        if (PlatformEdition.isStandard()) {
            return "standard";
        }

        return PlatformEdition.get().name().toLowerCase();
    }

    /**
     * Reads the HTML template from the classpath as UTF-8 and swaps the marker comment for an
     * inline script that mounts the React app into the element with id app-container.
     * String.replace substitutes every occurrence of the marker; if the marker is absent, the
     * template is returned as is.
     */
    private static String createAuthPage() throws IOException {
        String authHtml = IOUtils.toString(
            AuthenticationRoutes.class.getResource("/authentication/authentication.html"),
            StandardCharsets.UTF_8.toString()
        );

        JsonObject props = new JsonObject();
        props.addProperty("platformEdition", getPlatformEdition());

        // For the standard edition the props serialize to {"platformEdition":"standard"}, so the
        // script calls React.createElement(authentication.AuthenticationApp,
        // {"platformEdition":"standard"}, null).
        String renderAuth
            = "<script>"
            + "ReactDOM.render(React.createElement(authentication.AuthenticationApp, "
            + GSON.toJson(props)
            + ", null), document.getElementById('app-container'));"
            + "</script>";

        return authHtml.replace("<!-- DYNAMIC MARKER -->", renderAuth);
    }

    /**
     * Built anew on every call because the text depends on the request's app parameter. An absent
     * parameter becomes "" because switching on a null String throws NullPointerException. Any
     * unlisted value falls to the default label, so app=foo reads the same as no app.
     */
    private static String createBrowserNotSupportedPage(RequestContext req) throws IOException {
        final String app = req.getParameter("app") != null ? req.getParameter("app") : "";
        final String appString = switch (app) {
            case "designer" -> "the Designer";
            case "client" -> "the Vision Client";
            case "perspective" -> "Perspective";
            case "gateway" -> "the Gateway Web Interface";
            default -> "Ignition";
        };

        return IOUtils.toString(
            AuthenticationRoutes.class.getResource("/authentication/browser_not_supported.html"),
            StandardCharsets.UTF_8.toString()
        )
            .replace("__EDITION__", getPlatformEdition())
            .replace("__LOGIN_CLIENT_NAME__", appString);
    }

    private static String getAuthPage(RequestContext req) throws IOException {
        // Show a special page to users if they are using Internet Explorer
        final String userAgent = req.getRequest().getHeader("User-Agent");
        // This check runs before the cache lookup, so these browsers never receive the cached
        // React page. A request with no User-Agent header gets the normal page.
        if (userAgent != null && UNSUPPORTED_BROWSER.matcher(userAgent).matches()) {
            return createBrowserNotSupportedPage(req);
        }

        String authPage = AUTH_PAGE.get();
        // Double-checked locking: the AtomicReference makes the stored page visible to all
        // threads. The second get inside the lock stops two threads that both saw null from each
        // building the page. If createAuthPage throws, nothing is stored and the next request
        // tries again.
        if (authPage == null) {
            synchronized(AUTH_PAGE) {
                authPage = AUTH_PAGE.get();
                if (authPage == null) {
                    authPage = createAuthPage();
                    AUTH_PAGE.set(authPage);
                }
            }
        }
        return authPage;
    }

    /**
     * Every route is marked nocache so neither the page nor a token-bearing response is reused
     * from a cache. The login route's lambda returns the page string. The JSON handlers instead
     * write to the response themselves and return null. Each authenticator has no fields, so one
     * instance per mount serves all requests on its route.
     */
    public static void mountRoutes(IdpRouteGroup routes) {
        routes.newRoute("/login")
            .type("text/html")
            .method(HttpMethod.GET)
            .handler((RouteHandler) (req, res) -> getAuthPage(req))
            .nocache()
            .mount();


        routes.newRoute("/next-challenge")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler((IdpRouteHandler) AuthenticationRoutes::getNextChallenge)
            .nocache()
            .mount();

        UsernamePasswordAuthenticator usernamePasswordAuthenticator = new UsernamePasswordAuthenticator();
        routes.newRoute("/submit-username-password-challenge")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler((IdpRouteHandler) usernamePasswordAuthenticator::handle)
            .nocache()
            .mount();

        BadgeAuthenticator badgeAuthenticator = new BadgeAuthenticator();
        routes.newRoute("/submit-badge-challenge")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler((IdpRouteHandler) badgeAuthenticator::handle)
            .nocache()
            .mount();
    }

    /**
     * try-with-resources closes the JsonWriter, which also closes the response writer once the
     * body is written.
     */
    private static void streamNextChallengeResponse(
        HttpServletResponse res,
        NextChallengeResponse nextChallenge
    ) throws IOException {
        try (JsonWriter writer = new JsonWriter(res.getWriter())) {
            GSON.toJson(nextChallenge, NextChallengeResponse.class, writer);
        }
    }

    /**
     * Only the badge challenge carries settings: {"badgeSecret":true} or {"badgeSecret":false},
     * taken from the provider, tells the client whether to ask for a secret with the badge. Every
     * other type gets JsonNull as its config.
     */
    private static AuthenticationChallengeConfig createChallengeConfig(String type, OIDCProvider oidcProvider) {
        final JsonElement jsonElement;
        if (StringUtils.equals(AuthenticationMethod.BADGE.getId(), type)) {
            boolean badgeSecret = oidcProvider.isBadgeSecret();
            BadgeAuthenticationChallengeConfig badgeAuthenticationChallengeConfig
                = new BadgeAuthenticationChallengeConfig(badgeSecret);
            jsonElement = GSON.toJsonTree(
                badgeAuthenticationChallengeConfig,
                BadgeAuthenticationChallengeConfig.class
            );
        } else {
            jsonElement = JsonNull.INSTANCE;
        }
        return new AuthenticationChallengeConfig(type, jsonElement);
    }

    /**
     * Answers the client's question of what to do next for a pending login. A missing session or
     * unknown token yields 400 and the entry is not restored. Otherwise the entry is re-added in
     * both branches. If no subject has been set yet, the reply lists challenge configs. Once a
     * credential endpoint has set the subject, the reply is a completion with no list.
     */
    @Nullable
    private static Void getNextChallenge(IdpRequestContext context) throws IOException {
        RequestContext req = context.getRequest();
        HttpServletRequest request = req.getRequest();

        HttpServletResponse res = context.getResponse();
        Reader reader = request.getReader();
        NextChallengeRequest nextChallengeRequest = GSON.fromJson(reader, NextChallengeRequest.class);
        Optional<OIDCProviderSession> optSession = context.getSession();
        if (optSession.isEmpty()) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid session");
            return null;
        }

        OIDCProviderSession session = optSession.get();
        PendingAuthenticationChallenges pendingAuthenticationChallenges
            = session.getPendingAuthenticationChallenges();
        Optional<PendingAuthenticationChallenges.Entry> optionalPendingAuthChallenge
            = pendingAuthenticationChallenges.remove(nextChallengeRequest.token);
        if (optionalPendingAuthChallenge.isEmpty()) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid token");
            return null;
        }

        PendingAuthenticationChallenges.Entry pendingAuthenticationChallenge
            = optionalPendingAuthChallenge.get();
        PendingAuthenticationChallenges.AuthenticatedSubject subject
            = pendingAuthenticationChallenge.subject.get();
        OIDCProvider oidcProvider
            = context.getOidcProvider();
        boolean rememberMe
            = context.isRememberMeEnabled();
        // No credential check has passed yet, so the default method is offered first, followed by
        // the provider's other methods in their own order. With methods [a, b, c] and default b,
        // the list is [b, a, c]. The default leads even if getAuthMethods does not contain it, and
        // duplicates among the other methods are kept.
        if (subject == null) {
            String defaultAuthMethod = oidcProvider.getDefaultAuthMethod();

            ImmutableList.Builder<String> nextChallengeBuilder = ImmutableList.<String>builder()
                .add(defaultAuthMethod);
            oidcProvider.getAuthMethods().stream()
                .filter(authMethod -> !StringUtils.equals(authMethod, defaultAuthMethod))
                .forEach(nextChallengeBuilder::add);

            ImmutableList<String> nextChallenge
                = nextChallengeBuilder.build();
            ImmutableList<AuthenticationChallengeConfig> nextChallengeConfigs
                = nextChallenge.stream()
                .map(type -> createChallengeConfig(type, oidcProvider))
                .collect(ImmutableList.toImmutableList());

            String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);
            NextChallengeResponse nextChallengeResponse
                = new NextChallengeResponse(token, rememberMe, nextChallengeConfigs);
            streamNextChallengeResponse(res, nextChallengeResponse);
        } else {
            // A subject exists, so the two-argument constructor marks the response complete and
            // leaves nextChallenge null. rememberMe here is the provider setting, not the flag
            // stored on the entry.
            String token = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);
            NextChallengeResponse nextChallengeResponse
                = new NextChallengeResponse(token, rememberMe);
            streamNextChallengeResponse(res, nextChallengeResponse);
        }
        return null;
    }

    /**
     * Shared flow for the credential endpoints, run by handle. Implementations supply the JSON
     * body class, how to turn the body into an AuthChallenge, failure logging, and the method
     * names recorded on success.
     */
    private interface Authenticator<T extends ChallengeRequest, U extends AuthChallenge> {

        Class<T> getClazz();

        U createAuthChallenge(OIDCProvider oidcProvider, T challengeRequest);

        /**
         * Any exception thrown by the user source counts as a failed login and is logged only at
         * debug. The caller sees the same empty Optional for an error as for wrong credentials.
         */
        private Optional<AuthenticatedUser> authenticate(UserSourceProfile userSourceProfile, U authChallenge) {
            AuthenticatedUser authenticatedUser;
            try {
                authenticatedUser = userSourceProfile.authenticate(authChallenge);
            } catch (Exception ex) {
                LOG.debug("Authentication failed", ex);
                authenticatedUser = null;
            }
            return Optional.ofNullable(authenticatedUser);
        }

        void onAuthenticationFailed(T challengeRequest);

        /**
         * These names are stored in the AuthenticatedSubject to record which factors the user
         * proved.
         */
        @Nonnull
        ImmutableList<String> getAuthenticationMethods(OIDCProvider oidcProvider);

        private static void streamResponse(HttpServletResponse res, ChallengeResponse challengeResponse) throws IOException {
            JsonWriter writer = new JsonWriter(res.getWriter());
            GSON.toJson(challengeResponse, ChallengeResponse.class, writer);
        }

        @Nullable
        private static Void streamSuccessResponse(HttpServletResponse res, String token) throws IOException {
            ChallengeResponse challengeResponse = new ChallengeResponse(token, true);
            streamResponse(res, challengeResponse);
            return null;
        }

        @Nullable
        private static Void streamFailedResponse(HttpServletResponse res, String token) throws IOException {
            ChallengeResponse challengeResponse = new ChallengeResponse(token, false);
            streamResponse(res, challengeResponse);
            return null;
        }

        /**
         * The entry is re-added right after removal and before any credential check. A failed
         * attempt therefore still returns a usable token and the client can retry. clientId is
         * read from the entry only for the missing-user-source message. That case is answered as
         * an ordinary failed challenge, not an HTTP error.
         */
        @Nullable
        default Void handle(IdpRequestContext context) throws IOException {
            RequestContext req = context.getRequest();
            HttpServletRequest request = req.getRequest();

            HttpServletResponse res = context.getResponse();

            Class<T> clazz = getClazz();
            Reader reader = request.getReader();
            T challengeRequest = GSON.fromJson(reader, clazz);
            Optional<OIDCProviderSession> optSession = context.getSession();
            if (optSession.isEmpty()) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid session");
                return null;
            }

            OIDCProviderSession session = optSession.get();
            PendingAuthenticationChallenges pendingAuthenticationChallenges
                = session.getPendingAuthenticationChallenges();
            Optional<PendingAuthenticationChallenges.Entry> optionalPendingAuthChallenge
                = pendingAuthenticationChallenges.remove(challengeRequest.token);
            if (optionalPendingAuthChallenge.isEmpty()) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid token");
                return null;
            }

            PendingAuthenticationChallenges.Entry pendingAuthenticationChallenge
                = optionalPendingAuthChallenge.get();
            String clientId
                = pendingAuthenticationChallenge.oidcAuthCodeRequest.getClientId();
            String token
                = pendingAuthenticationChallenges.add(pendingAuthenticationChallenge);

            OIDCProvider oidcProvider
                = context.getOidcProvider();
            Optional<UserSourceProfile> optionalUserSourceProfile
                = oidcProvider.getUserSource();
            if (optionalUserSourceProfile.isEmpty()) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    String.format("Unable to find user source for client '%s' - check the config", clientId)
                );
                return streamFailedResponse(res, token);
            }

            UserSourceProfile userSourceProfile = optionalUserSourceProfile.get();
            U authChallenge = createAuthChallenge(oidcProvider, challengeRequest);
            Optional<AuthenticatedUser> optionalAuthenticatedUser
                = authenticate(userSourceProfile, authChallenge);
            // The subject and remember-me flag on the entry are left untouched on failure, so a
            // later /next-challenge still offers challenges.
            if (optionalAuthenticatedUser.isEmpty()) {
                onAuthenticationFailed(challengeRequest);
                return streamFailedResponse(res, token);
            }

            AuthenticatedUser authenticatedUser
                = optionalAuthenticatedUser.get();
            ImmutableList<String> authMethods
                = getAuthenticationMethods(oidcProvider);
            PendingAuthenticationChallenges.AuthenticatedSubject subject
                = new PendingAuthenticationChallenges.AuthenticatedSubject(authenticatedUser, authMethods);
            // After this, a /next-challenge call with the returned token gets the completion
            // response.
            pendingAuthenticationChallenge.subject.set(subject);
            // Both the provider setting and the client's request must allow remember-me. For badge
            // logins, isRememberMe also demands a secret.
            boolean rememberMe
                = context.isRememberMeEnabled() && challengeRequest.isRememberMe();
            pendingAuthenticationChallenge.rememberMe.set(rememberMe);
            return streamSuccessResponse(res, token);
        }

    }

    /**
     * Maps the username and password fields directly onto a BasicAuthChallenge and records both
     * factors as "uname" and "pwd".
     */
    private static class UsernamePasswordAuthenticator
        implements Authenticator<UsernamePasswordChallengeRequest, BasicAuthChallenge> {
        @Override
        public Class<UsernamePasswordChallengeRequest> getClazz() {
            return UsernamePasswordChallengeRequest.class;
        }

        @Override
        public BasicAuthChallenge createAuthChallenge(
            OIDCProvider oidcProvider,
            UsernamePasswordChallengeRequest challengeRequest
        ) {
            String username = challengeRequest.username;
            String password = challengeRequest.password;
            return new BasicAuthChallenge(username, password);
        }

        @Override
        public void onAuthenticationFailed(UsernamePasswordChallengeRequest challengeRequest) {
            // Only the username is logged; the password never reaches the log.
            LOG.debugf("Failed login attempt for user %s", challengeRequest.username);
        }

        @Override
        @Nonnull
        public ImmutableList<String> getAuthenticationMethods(OIDCProvider oidcProvider) {
            return ImmutableList.of("uname", "pwd");
        }
    }

    /**
     * Whether the secret counts depends on the provider's badgeSecret setting. When it is off, any
     * secret in the body is ignored and the challenge carries the badge alone.
     */
    private static class BadgeAuthenticator
        implements Authenticator<BadgeChallengeRequest, BadgeAuthChallenge> {
        @Override
        public Class<BadgeChallengeRequest> getClazz() {
            return BadgeChallengeRequest.class;
        }

        @Override
        public BadgeAuthChallenge createAuthChallenge(OIDCProvider oidcProvider, BadgeChallengeRequest challengeRequest) {
            String badge = challengeRequest.badge;
            String secret = challengeRequest.secret;

            boolean badgeSecret = oidcProvider.isBadgeSecret();
            if (badgeSecret) {
                return new BadgeAuthChallenge(badge, secret);
            } else {
                return new BadgeAuthChallenge(badge);
            }
        }

        @Override
        public void onAuthenticationFailed(BadgeChallengeRequest challengeRequest) {
            LOG.debugf("Failed login attempt for badge %s", challengeRequest.badge);
        }

        @Override
        @Nonnull
        public ImmutableList<String> getAuthenticationMethods(OIDCProvider oidcProvider) {
            // Mirrors createAuthChallenge: "pwd" is recorded only when the secret was part of the
            // challenge.
            boolean badgeSecret = oidcProvider.isBadgeSecret();
            if (badgeSecret) {
                return ImmutableList.of("badge", "pwd");
            } else {
                return ImmutableList.of("badge");
            }

        }
    }

    /**
     * Pairs a challenge type id with its JSON settings, as sent in the nextChallenge list. The
     * nested adapter's create hook lets the AbstractTypedConfig adapter build instances from a
     * type and config pair.
     */
    @SuppressWarnings({"MismatchedReadAndWriteOfArray", "FieldCanBeLocal"})
    private static class AuthenticationChallengeConfig extends AbstractTypedConfig {
        private AuthenticationChallengeConfig(@Nonnull String type, @Nonnull JsonElement config) {
            super(type, config);
        }

        private static final class GsonAdapter
            extends AbstractTypedConfig.AbstractGsonAdapter<AuthenticationChallengeConfig> {
            @Override
            @Nonnull
            protected AuthenticationChallengeConfig create(@Nonnull String type, @Nonnull JsonElement config) {
                return new AuthenticationChallengeConfig(type, config);
            }
        }

    }

    /**
     * Serialized by Gson into the badge challenge's config as {"badgeSecret":...}.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static class BadgeAuthenticationChallengeConfig {
        public final boolean badgeSecret;

        private BadgeAuthenticationChallengeConfig(boolean badgeSecret) {
            this.badgeSecret = badgeSecret;
        }
    }

    /**
     * Gson includes superclass fields, so token sits at the top level of every request and
     * response body built from these classes.
     */
    private static abstract class TokenBearingMessage {
        public final String token;

        @SuppressWarnings("SameParameterValue")
        private TokenBearingMessage(String token) {
            this.token = token;
        }
    }

    /**
     * The /next-challenge body carries only the token, as {"token":"..."}.
     */
    private static class NextChallengeRequest extends TokenBearingMessage {
        @SuppressWarnings("SameParameterValue")
        private NextChallengeRequest(String token) {
            super(token);
        }
    }

    /**
     * Either complete with a null list or incomplete with the challenges to show. The GsonBuilder
     * above does not enable serializeNulls, so a complete response omits the nextChallenge key
     * entirely.
     */
    private static class NextChallengeResponse extends TokenBearingMessage {
        public final boolean complete;
        public final ImmutableList<AuthenticationChallengeConfig> nextChallenge;
        public final boolean rememberMe;

        private NextChallengeResponse(String token, boolean rememberMe) {
            this(token, true, rememberMe, null);
        }

        private NextChallengeResponse(
            String token,
            boolean rememberMe,
            ImmutableList<AuthenticationChallengeConfig> nextChallenge
        ) {
            this(token, false, rememberMe, nextChallenge);
        }

        private NextChallengeResponse(
            String token,
            boolean complete,
            boolean rememberMe,
            @Nullable ImmutableList<AuthenticationChallengeConfig> nextChallenge
        ) {
            super(token);
            this.complete = complete;
            this.rememberMe = rememberMe;
            this.nextChallenge = nextChallenge;
        }

    }

    /**
     * rememberMe is boxed, so a body without the field leaves it null, and isRememberMe then
     * reports false.
     */
    @SuppressWarnings("SameParameterValue")
    private static abstract class ChallengeRequest extends TokenBearingMessage {
        public final Boolean rememberMe;

        ChallengeRequest(String token, @Nullable Boolean rememberMe) {
            super(token);
            this.rememberMe = rememberMe;
        }

        boolean isRememberMe() {
            return Boolean.TRUE.equals(rememberMe);
        }
    }

    /**
     * Body of /submit-username-password-challenge: token, optional rememberMe, username and
     * password.
     */
    @SuppressWarnings("unused")
    private static class UsernamePasswordChallengeRequest extends ChallengeRequest {
        public final String username;
        public final String password;

        UsernamePasswordChallengeRequest(String token, @Nullable Boolean rememberMe, String username, String password) {
            super(token, rememberMe);
            this.username = username;
            this.password = password;
        }
    }

    @SuppressWarnings("unused")
    private static class BadgeChallengeRequest extends ChallengeRequest {
        public final String badge;
        public final String secret;

        BadgeChallengeRequest(String token, @Nullable Boolean rememberMe, String badge, @Nullable String secret) {
            super(token, rememberMe);
            this.badge = badge;
            this.secret = secret;
        }

        /**
         * Badge-only logins are never remembered. {"badge":"x","rememberMe":true} with no secret
         * gives false, while the same body with a secret gives true.
         */
        @Override
        boolean isRememberMe() {
            return secret != null && super.isRememberMe();
        }
    }

    /**
     * Result of a credential submission: success tells the client whether the check passed, and
     * token is what it must send next.
     */
    @SuppressWarnings("unused")
    private static class ChallengeResponse extends TokenBearingMessage {
        public final boolean success;

        private ChallengeResponse(String token, boolean success) {
            super(token);
            this.success = success;
        }
    }

}
