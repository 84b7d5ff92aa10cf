package com.garvozo.ignition.gateway.auth.web;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Tracks active Gateway-bound WebAuth requests, and performs associated callback processing.
 * <p>
 * As WebAuth requests are sent and returned, callbacks are stored, and removed once either
 * a response is received, or a timeout is exceeded.
 */
public class WebAuthRequestCollection extends AbstractLifecycle implements HttpSessionBindingListener {
    private static final String SESSION_KEY = "web-auth-request-collection";

    // how long to keep track of in-flight web auth requests
    private static final long EXPIRATION = 2L;
    private static final TimeUnit EXPIRATION_UNIT = TimeUnit.MINUTES;

    private final Object updateLock = new Object();
    private final ConcurrentMap<String, WebAuthCallback> webAuthCallbacks = new ConcurrentHashMap<>();

    private final GatewayContext gatewayContext;
    @GuardedBy("updateLock")
    private ScheduledFuture<?> scheduledReaper;

    private WebAuthRequestCollection(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    /**
     * Gets or creates a new {@link WebAuthRequestCollection} to be used for the given HTTP session.
     * This method does not create a session if none exists.
     */
    @Nonnull
    public static WebAuthRequestCollection getOrCreate(@Nonnull GatewayContext gatewayContext, @Nonnull HttpSession httpSession) {
        // The check and the set are not atomic, so two concurrent first requests on one session
        // may each create a collection; the later setAttribute replaces the earlier one, which is
        // unbound.
        WebAuthRequestCollection webAuthRequests = (WebAuthRequestCollection) httpSession.getAttribute(SESSION_KEY);

        if (webAuthRequests == null) {
            webAuthRequests = new WebAuthRequestCollection(gatewayContext);
            httpSession.setAttribute(SESSION_KEY, webAuthRequests);
        }

        return webAuthRequests;
    }

    /**
     * Gets or creates a new {@link WebAuthRequestCollection} to be used for the given HTTP request.
     * This method creates a session if none exists.
     */
    @Nonnull
    public static WebAuthRequestCollection getOrCreate(@Nonnull GatewayContext gatewayContext, @Nonnull HttpServletRequest httpServletRequest) {
        // getSession() with no argument creates the session when the request has none.
        HttpSession httpSession = httpServletRequest.getSession();
        return getOrCreate(gatewayContext, httpSession);
    }

    /**
     * Gets or creates a new {@link WebAuthRequestCollection} to be used for the given HTTP request.
     * This method creates a session if none exists.
     */
    @Nonnull
    public static WebAuthRequestCollection getOrCreate(@Nonnull RequestContext req) {
        GatewayContext gatewayContext = req.getGatewayContext();
        HttpServletRequest httpServletRequest = req.getRequest();
        return getOrCreate(gatewayContext, httpServletRequest);
    }

    /**
     * Gets the stored {@link WebAuthCallback} type matching the given {@code state}, if found.
     *
     * @param state the identifier passed to the {@link WebAuthCallback}
     * @return the {@link WebAuthCallback} instance, if found.
     */
    @Nonnull
    public Optional<WebAuthCallback> get(@Nonnull String state) {
        // Reads skip updateLock because the map is concurrent; a missing key yields an empty
        // Optional, while a null state throws.
        return Optional.of(state).map(webAuthCallbacks::get);
    }

    /**
     * Gets and removes the stored {@link WebAuthCallback} type matching the given {@code state}, if found.
     *
     * @param state the identifier passed to the {@link WebAuthCallback}
     * @return the {@link WebAuthCallback} instance, if found.
     */
    @Nonnull
    public Optional<WebAuthCallback> remove(@Nonnull String state) {
        // Removal takes the callback out so each state can be handled at most once; a second
        // lookup for the same state finds nothing.
        synchronized (updateLock) {
            WebAuthCallback removed = webAuthCallbacks.remove(state);
            return Optional.ofNullable(removed);
        }
    }

    /**
     * Binding into the HTTP session starts the lifecycle and so the reaper; unbinding, including
     * session invalidation or expiry, stops it and drops every pending callback.
     */
    public void valueBound(HttpSessionBindingEvent event) {
        startup();
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        shutdown();
    }

    private static boolean isWebAuthCallbackExpired(@Nonnull WebAuthCallback webAuthCallback) {
        // A callback expires strictly after two minutes from creation; one created at 1,000 ms is
        // still live at 121,000 ms and expired at 121,001 ms.
        return System.currentTimeMillis() > (webAuthCallback.created + EXPIRATION_UNIT.toMillis(EXPIRATION));
    }

    /**
     * Runs on the gateway pool, so it can race with shutdown; the isRunning check under the lock
     * stops a reaper that was already queued from rescheduling itself after shutdown.
     */
    private void reapExpiredCallbacks() {
        synchronized (updateLock) {
            if (!isRunning()) {
                return;
            }

            // Rescheduling sits in finally so that an exception while sweeping does not end the
            // periodic reaping for the life of the session.
            try {
                webAuthCallbacks.values().removeIf(WebAuthRequestCollection::isWebAuthCallbackExpired);
            } finally {
                // reaping session done, plan for the next one
                scheduleReaper();
            }
        }
    }

    /**
     * The scheduled task only hands off to the general executor, so the sweep itself never
     * occupies the scheduled executor's threads.
     */
    private void executeReaper() {
        // request execution on the gateway thread pool instead of the scheduled executor
        gatewayContext.getExecutorService().execute(this::reapExpiredCallbacks);
    }

    @GuardedBy("updateLock")
    private void cancelReaper() {
        // Both scheduling helpers assume the caller holds updateLock, which keeps scheduledReaper
        // consistent with isRunning; calling them without the lock fails fast.
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        if (scheduledReaper != null) {
            // Cancelling with false lets a sweep that is already running finish; that sweep then
            // sees the stopped state and does not reschedule.
            scheduledReaper.cancel(false);
            scheduledReaper = null;
        }
    }

    @GuardedBy("updateLock")
    private void scheduleReaper() {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        // Each sweep schedules only the next one, so at most one reaper is pending at a time and
        // sweeps are spaced by the expiry period, not a fixed rate.
        scheduledReaper = gatewayContext.getScheduledExecutorService().schedule(
            this::executeReaper,
            EXPIRATION,
            EXPIRATION_UNIT
        );
    }

    protected void onStartup() {
        synchronized (updateLock) {
            scheduleReaper();
        }
    }

    /**
     * Clearing under the lock keeps a concurrent reaper or writer from seeing a half-stopped
     * collection.
     */
    protected void onShutdown() {
        synchronized (updateLock) {
            cancelReaper();
            webAuthCallbacks.clear();
        }
    }

    /**
     * Handles callbacks from a WebAuth request.
     */
    @FunctionalInterface
    public interface WebAuthResponseHandler {

        /**
         * The handler to execute.
         * Implementations should consider whether it may be necessary to increase the scope of certain properties,
         * this way any associated state can be shuffled between the request's origin & this request.
         *
         * @param req        the related request data
         * @param responseCtx the data returned from a WebAuth response
         * @return the appropriate URI for the browser to be redirected to
         */
        @Nonnull
        URI handle(@Nonnull RequestContext req, @Nonnull WebAuthResponseContext responseCtx) throws Exception;
    }

    /**
     * This abstraction is used by this class to perform stock handling on the part of both login and logout actions.
     * <p>
     * In short, this abstraction requires an implementation to perform certain transformations on the inputs provided
     * by the WebAuth callback.
     * <p>
     * The available inputs would be the overall {@link RequestContext},
     * the provided {@link WebAuthUserContext} provided
     * <p>
     * The expected outputs of an implementation include the {@link URI}
     * to be used to redirect the browser making the associated request, as well as a
     * mechanism to signal whether the session ID should be rotated for the current session.
     */
    public interface BaseWebAuthResponseHandler extends WebAuthResponseHandler {

        @Nonnull
        Optional<String> getIdentityProvider(@Nonnull RequestContext ctx);

        @Nonnull
        ImmutableCollection<String> getSecurityZones(@Nonnull RequestContext ctx);

        void applyResponse(@Nonnull WebAuthSession webAuthSession, @Nonnull WebAuthResponseContext responseContext);

        @Nonnull
        URI doHandle(
            @Nonnull RequestContext requestContext,
            @Nonnull WebAuthUserContext webAuthUserContext
        ) throws Exception;

        default boolean shouldRotateSessionId() {
            return true;
        }

        @Nonnull
        @Override
        default URI handle(@Nonnull RequestContext requestContext, @Nonnull WebAuthResponseContext webAuthResponseContext) throws Exception {
            // A missing identity provider is passed on as null rather than an empty Optional; the
            // same value goes into both the session and the user context.
            String identityProvider = getIdentityProvider(requestContext).orElse(null);
            ImmutableCollection<String> securityZones = getSecurityZones(requestContext);

            WebAuthSession webAuthSession = requestContext
                .getGatewayContext()
                .getIdpAdapterManager()
                .createSession(identityProvider, securityZones);

            WebAuthSessionContext webAuthSessionContext;
            // The WebAuth session lives only for this response: it is started, fed the response,
            // read, and always shut down, even if applyResponse throws. Its context must be
            // captured before shutdown, since the user and grants are read from it afterwards.
            try {
                webAuthSession.startup();
                applyResponse(webAuthSession, webAuthResponseContext);
                webAuthSessionContext = webAuthSession.getContext();
            } finally {
                webAuthSession.shutdown();
            }

            WebAuthUser webAuthUser = webAuthSessionContext.getUser().orElse(null);
            ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();

            WebAuthUserContext webAuthUserContext = WebAuthUserContext.builder()
                .setIdp(identityProvider)
                .setSecurityZones(securityZones)
                .setWebAuthUser(webAuthUser)
                .setSecurityLevels(securityLevels)
                .build();

            URI redirectTo = doHandle(requestContext, webAuthUserContext);

            // Rotation happens after doHandle, so the handler still runs against the pre-login
            // session ID; rotation is on by default because the same browser session changes its
            // authentication state here.
            if (shouldRotateSessionId()) {
                HttpServletRequest httpServletRequest = requestContext.getRequest();
                httpServletRequest.changeSessionId();
            }

            return redirectTo;
        }
    }

    public interface LoginResponseHandler extends BaseWebAuthResponseHandler {

        @Override
        default void applyResponse(@Nonnull WebAuthSession webAuthSession, @Nonnull WebAuthResponseContext responseContext) {
            webAuthSession.onLoginResponse(responseContext);
        }
    }

    public interface LogoutResponseHandler extends BaseWebAuthResponseHandler {

        @Override
        default void applyResponse(@Nonnull WebAuthSession webAuthSession, @Nonnull WebAuthResponseContext responseContext) {
            webAuthSession.onLogoutResponse(responseContext);
        }
    }

    /**
     * Associates a {@link WebAuthState} with a {@link WebAuthResponseHandler}.
     */
    public static class WebAuthCallback {
        /**
         * Creation time is taken when the callback is built, not when the request URI is sent, so
         * the two-minute window starts at build time.
         */
        private final long created = System.currentTimeMillis();
        public final WebAuthState webAuthState;
        public final WebAuthResponseHandler handler;

        private WebAuthCallback(@Nonnull WebAuthState webAuthState, @Nonnull WebAuthResponseHandler handler) {
            this.webAuthState = webAuthState; this.handler = handler;
        }
    }

    /**
     * The base framework used to create WebAuth requests.
     *
     * @param <T> the type of builder being created
     */
    public abstract class WebAuthRequestBuilder<T extends WebAuthRequestBuilder<T>> {
        String idp;
        String app;
        URI requestUri;
        WebAuthResponseHandler handler;

        URI errorRedirectUri;
        Boolean nativeApp;

        private WebAuthRequestBuilder() {}

        @SuppressWarnings("unchecked")
        @Nonnull
        abstract T getThis();

        /**
         * Sets the unique ID of the {@link IdentityProviderAdapter} to be used for this connection.
         *
         * @param idp the unique ID of the {@link IdentityProviderAdapter} to be used for this connection
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setIdp(@Nonnull String idp) {
            this.idp = idp;
            return getThis();
        }

        /**
         * Sets the app associated with the login attempt being made.
         * For Ignition purposes, an app can be perspective, vision, designer, gateway config, etc. The app defines
         * the context the user is logging in to.
         * <p>
         * For other use cases, this can be a string that identifies this request (ex. "ews-ipadress")
         *
         * @param app the name of the app associated with the login challenge
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setApp(@Nonnull String app) {
            this.app = app;
            return getThis();
        }

        /**
         * The {@link URI} used describe the request.
         *
         * @param requestUri the request URI
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setRequestUri(@Nonnull URI requestUri) {
            this.requestUri = requestUri;
            return getThis();
        }

        /**
         * The {@link WebAuthResponseHandler} implementation instance used process the handling response and a redirect
         * URI.
         *
         * @param handler the handler implementation instance
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setHandler(@Nonnull WebAuthResponseHandler handler) {
            this.handler = handler;
            return getThis();
        }

        /**
         * The URI the user agent should be redirected to in the event of a web auth error.
         *
         * @param errorRedirectUri the error redirect URI
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setErrorRedirectUri(@Nullable URI errorRedirectUri) {
            this.errorRedirectUri = errorRedirectUri;
            return getThis();
        }

        /**
         * Whether the resulting return should include information needed to support native redirects.
         *
         * @param nativeApp native Ignition app-related login
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public T setNativeApp(@Nullable Boolean nativeApp) {
            this.nativeApp = nativeApp;
            return getThis();
        }

        @Nonnull
        abstract URI createRequestUri(@Nonnull WebAuthState.Builder webAuthStateBuilder) throws Exception;

        /**
         * Creates a request, and stores a {@link WebAuthCallback} associated with it.
         */
        @Nonnull
        public URI build() throws Exception {

            // The error redirect URI and native flag may stay unset; every other field must be set
            // before building.
            Objects.requireNonNull(idp, "idp name must be set");
            Objects.requireNonNull(app, "app name must be set");
            Objects.requireNonNull(requestUri, "requestUri must be set");
            Objects.requireNonNull(handler, "handler must be set");

            WebAuthState.Builder webAuthStateBuilder = WebAuthState.builder(app, errorRedirectUri);

            // The adapter fills in the state builder while creating the URI, so the state is only
            // built after this call.
            URI requestUri = createRequestUri(webAuthStateBuilder);

            WebAuthState webAuthState = webAuthStateBuilder.build();
            String state = webAuthState.state();
            WebAuthCallback callback = new WebAuthCallback(webAuthState, handler);

            // The callback is stored under the generated state before the URI is returned, so a
            // response cannot arrive before its handler exists. A repeated state value replaces
            // the earlier callback.
            synchronized (updateLock) {
                webAuthCallbacks.put(state, callback);
            }

            return requestUri;
        }
    }

    /**
     * Used to determine whether to handle a WebAuth request as an authentication login, or session-based mechanism.
     */
    public class LoginRequestBuilder extends WebAuthRequestBuilder<LoginRequestBuilder> {
        private Boolean forceAuth;

        private LoginRequestBuilder() {}

        @SuppressWarnings("unchecked")
        @Nonnull
        LoginRequestBuilder getThis() {
            return this;
        }

        /**
         * If set to true, forces the user to authenticate.
         *
         * @param forceAuth property may or may not be supported by a specific protocol
         */
        @SuppressWarnings("unchecked")
        @Nonnull
        public LoginRequestBuilder setForceAuth(Boolean forceAuth) {
            this.forceAuth = forceAuth;
            return this;
        }

        @Nonnull
        @Override
        URI createRequestUri(@Nonnull WebAuthState.Builder webAuthStateBuilder) throws Exception {
            return gatewayContext.getIdpAdapterManager()
                .generateWebAuthRequestUri(
                    idp,
                    requestUri,
                    webAuthStateBuilder,
                    Boolean.TRUE.equals(nativeApp),
                    Boolean.TRUE.equals(forceAuth)
                );
        }
    }

    /**
     * Used to determine whether to handle a WebAuth request as an authentication logout, or session-based mechanism.
     */
    public class LogoutRequestBuilder extends WebAuthRequestBuilder<LogoutRequestBuilder> {
        private String signedAttributeDocument;

        private LogoutRequestBuilder() {}

        @SuppressWarnings("unchecked")
        @Nonnull
        LogoutRequestBuilder getThis() {
            return this;
        }

        /**
         * The document may be null; it is handed unchanged to the adapter when building the logout
         * URI.
         */
        public LogoutRequestBuilder setSignedAttributesDocument(@Nullable String signedAttributeDocument) {
            this.signedAttributeDocument = signedAttributeDocument;
            return this;
        }

        @Nonnull
        @Override
        URI createRequestUri(@Nonnull WebAuthState.Builder webAuthStateBuilder) throws Exception {
            return gatewayContext.getIdpAdapterManager()
                .generateLogoutRequestUri(
                    idp,
                    requestUri,
                    webAuthStateBuilder,
                    signedAttributeDocument,
                    Boolean.TRUE.equals(nativeApp)
                );
        }
    }

    /**
     * Registers a response handler for a {@link WebAuthState}, overriding existing handlers if present.
     *
     * @param state the unique state ID
     * @param app the app associated with the state
     * @param handler the handler to process the response
     */
    public void registerHandler(String state, String app, WebAuthResponseHandler handler) {
        // Callbacks registered this way have no error redirect URI, and they use the same expiry
        // as built requests.
        WebAuthState webAuthState = WebAuthState.builder(app, null).build();
        WebAuthCallback callback = new WebAuthCallback(webAuthState, handler);

        synchronized (updateLock) {
            webAuthCallbacks.put(state, callback);
        }
    }

    /**
     * Interface used to help create a valid WebAuth Request.
     */
    @Nonnull
    public LoginRequestBuilder createLoginRequest() {
        return new LoginRequestBuilder();
    }

    /**
     * Interface used to help create a valid WebAuth Logout Request.
     */
    @Nonnull
    public LogoutRequestBuilder createLogoutRequest() {
        return new LogoutRequestBuilder();
    }
}
