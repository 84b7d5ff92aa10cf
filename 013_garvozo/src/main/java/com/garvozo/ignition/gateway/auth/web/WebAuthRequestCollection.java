/*
 * Tracks pending web-auth requests for one short-lived session, keyed by their state string. A
 * builder asks an identity provider for a request URI and then registers a callback under the
 * state it generated. Response code later looks up or removes that callback by state and runs its
 * handler. A reaper, started on startup, sweeps out callbacks past their timeout and notifies
 * their handlers outside the lock. Map writes and the reaper handle are guarded by updateLock, and
 * shutdown cancels the reaper and clears the map. The nested handler interfaces run a temporary
 * WebAuthSession over the response and pass the resulting user context on to doHandle.
 */
package com.garvozo.ignition.gateway.auth.web;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdentityProvider;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderManager;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSession;
import com.garvozo.ignition.gateway.auth.idp.WebAuthSessionContext;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static java.util.Objects.requireNonNull;

/**
 * A temporary, HTTP session storing data about concurrent WebAuth requests.
 */
public class WebAuthRequestCollection extends AbstractDefaultSession<WebAuthRequestCollectionManager> {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(WebAuthRequestCollection.class);

    /**
     * Default callback lifetime, in EXPIRATION_UNIT, used when a callback has no positive timeout;
     * it is also the interval between reaper sweeps.
     */
    private static final long EXPIRATION = 2;

    private static final TimeUnit EXPIRATION_UNIT = TimeUnit.MINUTES;

    /**
     * Guards writes to webAuthCallbacks and every access to scheduledReaper; reads through
     * get(String) do not take it and rely on the concurrent map.
     */
    private final Object updateLock = new Object();

    /**
     * Keyed by the state string of each callback's WebAuthState; a put with an existing state
     * replaces the earlier callback.
     */
    private final Map<String, WebAuthCallback> webAuthCallbacks = new ConcurrentHashMap<>();

    private ScheduledFuture<?> scheduledReaper;

    WebAuthRequestCollection(WebAuthRequestCollectionManager manager, String id) {
        super(manager, id);
    }

    public static Optional<WebAuthRequestCollection> get(RequestContext requestContext) {
        return IgnitionGateway.get().getWebAuthRequestCollectionManager().findSession(requestContext);
    }

    public static WebAuthRequestCollection getOrCreate(RequestContext requestContext, HttpServletResponse response) {
        return IgnitionGateway.get().getWebAuthRequestCollectionManager().getOrCreateSession(requestContext, response);
    }

    /**
     * Optional.of throws NullPointerException for a null state; unlike remove, this does not check
     * expiry, so an expired callback not yet reaped is still returned.
     */
    public Optional<WebAuthCallback> get(String state) {
        return Optional.of(state).map(webAuthCallbacks::get);
    }

    public Optional<WebAuthCallback> remove(String state) {
        WebAuthCallback removed;
        synchronized (updateLock) {
            // Removing under the lock means only one caller can obtain a given callback, even if
            // the same state arrives twice.
            removed = webAuthCallbacks.remove(state);
        }

        // An expired callback is reported to its handler as a timeout and the caller gets empty,
        // the same result as an unknown state.
        if (removed != null && isWebAuthCallbackExpired(removed)) {
            // Expired on arrival
            notifyWebAuthCallbackTimeout(removed);
            return Optional.empty();
        }

        return Optional.ofNullable(removed);
    }

    /**
     * Timeout in minutes, or the default when it is null or not positive; for example, a timeout
     * of 5 gives 5, and null or 0 gives 2.
     */
    private static long getExp(WebAuthCallback webAuthCallback) {
        return Optional.ofNullable(webAuthCallback.timeout)
            .map(Integer::longValue)
            .filter(timeout -> timeout > 0)
            .orElse(EXPIRATION);
    }

    private static boolean isWebAuthCallbackExpired(WebAuthCallback webAuthCallback) {
        long exp = getExp(webAuthCallback);
        // For example, with a 2-minute lifetime a callback created at time t expires once now
        // exceeds t + 120000 ms; exactly at that instant it is still valid.
        return System.currentTimeMillis() > webAuthCallback.created + EXPIRATION_UNIT.toMillis(exp);
    }

    /**
     * Immutable timeout details passed to handleTimeout; the compact constructor rejects a null
     * state.
     */
    private record WebAuthTimeoutContextImpl(int timeout, WebAuthState webAuthState) implements WebAuthTimeoutContext {

        private WebAuthTimeoutContextImpl {
            webAuthState = requireNonNull(webAuthState, "webAuthState cannot be null");
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public WebAuthState getWebAuthState() {
            return webAuthState;
        }
    }

    private static void notifyWebAuthCallbackTimeout(WebAuthCallback webAuthCallback) {
        try {
            // The value comes from an Integer or EXPIRATION, so toIntExact fits; handler
            // exceptions are caught and logged so one failing handler cannot abort a sweep or a
            // remove.
            int timeout = Math.toIntExact(getExp(webAuthCallback));
            var context = new WebAuthTimeoutContextImpl(timeout, webAuthCallback.webAuthState);
            webAuthCallback.handler.handleTimeout(context);
        } catch (Exception e) {
            LOGGER.debug("Unexpected exception thrown from timeout handler", e);
        }
    }

    private void reapExpiredCallbacks() {
        var expiredWebAuthCallbacks = new ArrayList<WebAuthCallback>();

        synchronized (updateLock) {
            // Once the session is no longer valid, the sweep returns without rescheduling, which
            // ends the reaper cycle.
            if (!isValid()) {
                return;
            }

            try {
                var it = webAuthCallbacks.values().iterator();
                while (it.hasNext()) {
                    WebAuthCallback webAuthCallback = it.next();
                    if (isWebAuthCallbackExpired(webAuthCallback)) {
                        // The iterator removes the entry from the backing map, so expired
                        // callbacks are dropped within the same locked pass.
                        it.remove();
                        expiredWebAuthCallbacks.add(webAuthCallback);
                    }
                }
            } finally {
                // Rescheduled in finally so the periodic cycle continues even if the sweep throws.
                scheduleReaper();
            }
        }

        // release lock before notifying timeout listeners
        expiredWebAuthCallbacks.forEach(WebAuthRequestCollection::notifyWebAuthCallbackTimeout);
    }

    private GatewayContext getGatewayContext() {
        return manager.getContext().getGatewayContext();
    }

    private void executeReaper() {
        // The scheduled executor only triggers this, handing the actual sweep and handler calls to
        // the general executor so they do not run on the scheduler thread.
        getGatewayContext().getExecutorService().execute(this::reapExpiredCallbacks);
    }

    private void cancelReaper() {
        assert Thread.holdsLock(updateLock) : "Cannot cancel reaper - lock not held.";

        if (scheduledReaper != null) {
            // Passing false lets a sweep already in progress finish instead of interrupting it.
            scheduledReaper.cancel(false);
            scheduledReaper = null;
        }
    }

    private void scheduleReaper() {
        assert Thread.holdsLock(updateLock) : "Cannot schedule reaper - lock not held.";

        // One-shot schedule; the repetition comes from reapExpiredCallbacks calling this again.
        // Because sweeps run every 2 minutes regardless of per-callback timeouts, a callback with
        // a 5-minute timeout can sit until the sweep at 6 minutes, unless remove sees it first.
        scheduledReaper = getGatewayContext().getScheduledExecutorService().schedule(this::executeReaper, EXPIRATION, EXPIRATION_UNIT);
    }

    @Override
    protected void onStartup() {
        synchronized (updateLock) {
            // Starts the reaper cycle for this session.
            scheduleReaper();
        }
    }

    @Override
    protected void onShutdown() {
        synchronized (updateLock) {
            // Pending callbacks are cleared without their timeout handlers being called.
            cancelReaper();
            webAuthCallbacks.clear();
        }
    }

    @FunctionalInterface
    public interface WebAuthResponseHandler {

        URI handle(RequestContext requestContext, HttpServletResponse httpResponse, WebAuthResponseContext webAuthResponseContext) throws Exception;

        default void handleTimeout(WebAuthTimeoutContext context) {
        }
    }


    public interface WebAuthTimeoutContext {

        int getTimeout();

        WebAuthState getWebAuthState();

    }

    /**
     * Template for response handlers: subclasses choose the provider and how the response is
     * applied, and handle turns the result into a WebAuthUserContext for doHandle.
     */
    public interface BaseWebAuthResponseHandler extends WebAuthResponseHandler {

        Optional<String> getIdentityProvider(RequestContext requestContext);

        default ImmutableCollection<String> getSecurityZones(RequestContext requestContext) {
            return requestContext.getSecurityZones();
        }

        void applyResponse(WebAuthSession webAuthSession, WebAuthResponseContext webAuthResponseContext);

        URI doHandle(RequestContext requestContext, HttpServletResponse httpResponse, WebAuthUserContext webAuthUserContext) throws Exception;

        @Override
        default URI handle(RequestContext requestContext, HttpServletResponse httpResponse, WebAuthResponseContext webAuthResponseContext) throws Exception {
            // A missing provider name becomes null and is passed on as-is to both the session and
            // the user context.
            final String identityProvider = getIdentityProvider(requestContext).orElse(null);
            final IdentityProviderManager identityProviderManager = IgnitionGateway.get().getIdentityProviderManager();
            final ImmutableCollection<String> securityZones = getSecurityZones(requestContext);

            final WebAuthSession webAuthSession = new WebAuthSession(
                identityProvider,
                identityProviderManager,
                securityZones
            );

            final WebAuthSessionContext webAuthSessionContext;
            try {
                // Shutdown runs in finally even if startup or applyResponse throws; the exception
                // then propagates and doHandle is never called.
                webAuthSession.startup();
                applyResponse(webAuthSession, webAuthResponseContext);
                webAuthSessionContext = webAuthSession.getContext();
            } finally {
                webAuthSession.shutdown();
            }

            // An absent user is passed to the builder as null.
            final WebAuthUser webAuthUser = webAuthSessionContext.getUser().orElse(null);
            final ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();

            final var webAuthUserContext = WebAuthUserContext.builder()
                .setIdp(identityProvider)
                .setSecurityZones(securityZones)
                .setWebAuthUser(webAuthUser)
                .setSecurityLevels(securityLevels)
                .build();

            return doHandle(requestContext, httpResponse, webAuthUserContext);
        }
    }

    public interface LoginResponseHandler extends BaseWebAuthResponseHandler {

        @Override
        default void applyResponse(WebAuthSession webAuthSession, WebAuthResponseContext webAuthResponseContext) {
            // Routes the response into the session as a login result.
            webAuthSession.onLoginResponse(webAuthResponseContext);
        }

    }

    public interface LogoutResponseHandler extends BaseWebAuthResponseHandler {

        @Override
        default void applyResponse(WebAuthSession webAuthSession, WebAuthResponseContext webAuthResponseContext) {
            // Routes the response into the session as a logout result.
            webAuthSession.onLogoutResponse(webAuthResponseContext);
        }

    }

    /**
     * Created holds the construction time in milliseconds; timeout is in minutes, and null means
     * the default lifetime.
     */
    public static class WebAuthCallback {

        private final long created = System.currentTimeMillis();
        public final WebAuthState webAuthState;
        public final WebAuthResponseHandler handler;

        private final Integer timeout;

        private WebAuthCallback(
            WebAuthState webAuthState,
            WebAuthResponseHandler handler,
            Integer timeout
        ) {
            this.webAuthState = requireNonNull(webAuthState, "webAuthState must not be null");
            this.handler = requireNonNull(handler, "handler must not be null");
            this.timeout = timeout;
        }
    }


    /**
     * Inner class, so build registers the callback in the enclosing collection's map; the
     * self-type T lets setters chain while returning the concrete builder.
     */
    public abstract class WebAuthRequestBuilder<T extends WebAuthRequestBuilder<T>> {

        String idp;
        String app;
        URI requestUri;
        WebAuthResponseHandler handler;
        URI errorRedirectUri;
        Boolean nativeApp;

        /**
         * Timeout value (in minutes). It can be set on a per-request basis
         *  using the {@link #setTimeout(Integer)} method.
         */
        Integer timeout;

        private WebAuthRequestBuilder() {
        }

        abstract T getThis();

        public T setIdp(String idp) {
            this.idp = idp;
            return getThis();
        }

        public T setApp(String app) {
            this.app = app;
            return getThis();
        }

        public T setRequestUri(URI requestUri) {
            this.requestUri = requestUri;
            return getThis();
        }

        public T setHandler(WebAuthResponseHandler handler) {
            this.handler = handler;
            return getThis();
        }

        public T setErrorRedirectUri(URI errorRedirectUri) {
            this.errorRedirectUri = errorRedirectUri;
            return getThis();
        }

        public T setNativeApp(Boolean nativeApp) {
            this.nativeApp = nativeApp;
            return getThis();
        }

        public T setTimeout(Integer timeout) {
            this.timeout = timeout;
            return getThis();
        }

        WebAuthState.Builder createWebAuthStateBuilder() {
            return WebAuthState.builder(app, errorRedirectUri);
        }

        abstract URI createRequestUri(WebAuthState.Builder webAuthStateBuilder) throws Exception;

        IdentityProvider getIdentityProvider() {
            return IgnitionGateway.get().getIdentityProviderManager().getIdentityProvider(idp)
                .orElseThrow(() -> new NoSuchElementException("Identity provider not found: " + idp));
        }

        /**
         * Requires idp, app, requestUri and handler, and a timeout that is null or at least 1 (0
         * throws IllegalArgumentException). The state builder is handed to the provider before it
         * is built, so anything the provider adds to it ends up in the registered state.
         */
        public URI build() throws Exception {
            requireNonNull(idp, "idp name must be set");
            requireNonNull(app, "app name must be set");
            requireNonNull(requestUri, "requestUri must be set");
            requireNonNull(handler, "handler must be set");

            if (timeout != null && timeout < 1) {
                throw new IllegalArgumentException("timeout must be greater than or equal to one");
            }

            WebAuthState.Builder webAuthStateBuilder = createWebAuthStateBuilder();

            // This local shadows the requestUri field: the field is the caller's URI given to the
            // provider, while the local is the provider's request URI returned to the caller.
            URI requestUri = createRequestUri(webAuthStateBuilder);

            WebAuthState webAuthState = webAuthStateBuilder.build();
            String state = webAuthState.state();

            WebAuthCallback callback = new WebAuthCallback(webAuthState, handler, timeout);

            // Registration happens only after the provider call succeeds, so a failed build leaves
            // no callback behind.
            synchronized (updateLock) {
                webAuthCallbacks.put(state, callback);
            }

            return requestUri;
        }
    }

    /**
     * Login variant; unset forceAuth and nativeApp count as false, while sessionless is passed to
     * the state builder as-is, even when null.
     */
    public class LoginRequestBuilder extends WebAuthRequestBuilder<LoginRequestBuilder> {

        private Boolean forceAuth;
        private Boolean sessionless;

        private LoginRequestBuilder() {
        }

        @Override
        LoginRequestBuilder getThis() {
            return this;
        }

        public LoginRequestBuilder setForceAuth(Boolean forceAuth) {
            this.forceAuth = forceAuth;
            return this;
        }

        public LoginRequestBuilder setSessionless(Boolean sessionless) {
            this.sessionless = sessionless;
            return this;
        }

        @Override
        WebAuthState.Builder createWebAuthStateBuilder() {
            return WebAuthState.builder(app, sessionless, errorRedirectUri);
        }

        @Override
        URI createRequestUri(WebAuthState.Builder webAuthStateBuilder) throws Exception {
            IdentityProvider identityProvider = getIdentityProvider();
            return identityProvider.createLoginRequestUri(
                requestUri,
                webAuthStateBuilder,
                Boolean.TRUE.equals(nativeApp),
                Boolean.TRUE.equals(forceAuth)
            );
        }
    }

    /**
     * Logout variant; it keeps the base state builder, and the signed document stays null when it
     * is not set.
     */
    public class LogoutRequestBuilder extends WebAuthRequestBuilder<LogoutRequestBuilder> {

        private String signedAttributeDocument;

        private LogoutRequestBuilder() {
        }

        @Override
        LogoutRequestBuilder getThis() {
            return this;
        }

        public LogoutRequestBuilder setSignedAttributesDocument(String signedAttributeDocument) {
            this.signedAttributeDocument = signedAttributeDocument;
            return this;
        }

        @Override
        URI createRequestUri(WebAuthState.Builder webAuthStateBuilder) throws Exception {
            IdentityProvider identityProvider = getIdentityProvider();
            return identityProvider.createLogoutRequestUri(
                requestUri,
                webAuthStateBuilder,
                signedAttributeDocument,
                Boolean.TRUE.equals(nativeApp)
            );
        }
    }

    /**
     * Registers a callback under a caller-supplied state, with no error redirect and the default
     * lifetime; it replaces any callback already stored under that state, and a null handler
     * throws NullPointerException.
     */
    public void registerHandler(String state, String app, WebAuthResponseHandler handler) {
        WebAuthState webAuthState = WebAuthState.builder(app, null).build();
        WebAuthCallback callback = new WebAuthCallback(webAuthState, handler, null);
        synchronized (updateLock) {
            webAuthCallbacks.put(state, callback);
        }
    }

    /**
     * Each call returns a new builder; nothing is registered until build succeeds.
     */
    public LoginRequestBuilder createLoginRequest() {
        return new LoginRequestBuilder();
    }

    public LogoutRequestBuilder createLogoutRequest() {
        return new LogoutRequestBuilder();
    }
}
