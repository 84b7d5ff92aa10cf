/*
 * Keeps, per HTTP session, the pending web authentication callbacks keyed by the state string of a
 * WebAuthState, so that a later response carrying that state can be matched to its handler.
 * getOrCreate stores one instance as a session attribute. Binding it to the session starts the
 * lifecycle, which schedules a reaper that drops callbacks older than two minutes and reschedules
 * itself. Unbinding shuts the reaper down and clears the map. The login and logout methods ask the
 * IdP adapter manager for a redirect URI while it fills a state builder, then file the callback
 * under the built state. Map writes and the reaper handle are serialized on updateLock.
 */
package com.garvozo.ignition.gateway.auth.web;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManagerException;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.URI;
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

public class WebAuthRequestCollection extends AbstractLifecycle implements HttpSessionBindingListener {

    /**
     * Session attribute name; getOrCreate both reads and writes the instance under it.
     */
    private static final String SESSION_KEY = "web-auth-request-collection";
    /**
     * Serves as both the callback lifetime and the delay between reaper runs. An expired callback
     * can therefore stay in the map for up to about twice this long before it is removed.
     */
    private static final long EXPIRATION = 2;
    private static final TimeUnit EXPIRATION_UNIT = TimeUnit.MINUTES;

    /**
     * Guards scheduledReaper and serializes map writes against the reaper's sweep. get reads the
     * concurrent map without taking it.
     */
    private final Object updateLock = new Object();
    private final ConcurrentMap<String, WebAuthCallback> webAuthCallbacks = new ConcurrentHashMap<>();

    private final GatewayContext gatewayContext;
    /**
     * Handle of the next scheduled reaper trigger. It is null before startup and after
     * cancelReaper.
     */
    @GuardedBy("updateLock")
    private ScheduledFuture<?> scheduledReaper;

    private WebAuthRequestCollection(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    @Nonnull
    public static WebAuthRequestCollection getOrCreate(@Nonnull RequestContext req) {
        HttpServletRequest httpServletRequest = req.getRequest();
        HttpSession httpSession = httpServletRequest.getSession();
        WebAuthRequestCollection webAuthRequests = (WebAuthRequestCollection) httpSession.getAttribute(SESSION_KEY);
        if (webAuthRequests == null) {
            webAuthRequests = new WebAuthRequestCollection(req.getGatewayContext());
            httpSession.setAttribute(SESSION_KEY, webAuthRequests);
        }
        return webAuthRequests;
    }

    @Nonnull
    public Optional<WebAuthCallback> get(@Nonnull String state) {
        return Optional.of(state).map(webAuthCallbacks::get);
    }

    @Nonnull
    public Optional<WebAuthCallback> remove(@Nonnull String state) {
        WebAuthCallback removed;

        synchronized (updateLock) {
            removed = webAuthCallbacks.remove(state);
        }

        return Optional.ofNullable(removed);
    }

    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        // We assume this collection was newly added to the session, so startup here

        startup();
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        // We assume the session this collection was bound to was destroyed, so shutdown here

        shutdown();
    }

    /**
     * The check is strict: a callback created at 1,000 ms counts as expired only once the clock
     * passes 121,000 ms.
     */
    private static boolean isWebAuthCallbackExpired(@Nonnull WebAuthCallback webAuthCallback) {
        return (System.currentTimeMillis() > (webAuthCallback.created + EXPIRATION_UNIT.toMillis(EXPIRATION)));
    }

    /**
     * The isRunning check stops a run already queued on the executor from sweeping or rescheduling
     * after shutdown. The finally block keeps the cycle going even if the sweep throws.
     */
    private void reapExpiredCallbacks() {
        synchronized (updateLock) {
            if (!isRunning()) {
                return;
            }

            try {
                webAuthCallbacks.values().removeIf(WebAuthRequestCollection::isWebAuthCallbackExpired);
            } finally {
                scheduleReaper();
            }
        }
    }

    /**
     * The scheduled executor only triggers the run; the sweep itself runs on the gateway's general
     * executor service.
     */
    private void executeReaper() {
        gatewayContext.getExecutorService().execute(this::reapExpiredCallbacks);
    }

    @GuardedBy("updateLock")
    private void cancelReaper() {
        // Throws IllegalArgumentException if the caller has not taken updateLock.
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        if (scheduledReaper != null) {
            // cancel(false) does not interrupt a trigger that is already running.
            scheduledReaper.cancel(false);
            scheduledReaper = null;
        }
    }

    @GuardedBy("updateLock")
    private void scheduleReaper() {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        // Overwrites the previous handle; when called from the reaper, that earlier trigger has
        // already fired.
        scheduledReaper = gatewayContext.getScheduledExecutorService().schedule(this::executeReaper, EXPIRATION, EXPIRATION_UNIT);
    }

    @Override
    protected void onStartup() {
        synchronized (updateLock) {
            scheduleReaper();
        }
    }

    @Override
    protected void onShutdown() {
        synchronized (updateLock) {
            cancelReaper();
            // Later responses for this session will find no handler.
            webAuthCallbacks.clear();
        }
    }

    @FunctionalInterface
    public interface WebAuthResponseHandler {

        @Nonnull
        URI handle(
                @Nonnull RequestContext requestContext,
                @Nonnull WebAuthResponseContext webAuthResponseContext
        ) throws Exception;

    }

    public static class WebAuthCallback {

        private final long created;
        public final WebAuthState webAuthState;
        public final WebAuthResponseHandler handler;

        private WebAuthCallback(
                @Nonnull WebAuthState webAuthState,
                @Nonnull WebAuthResponseHandler handler
        ) {
            // Expiry is measured from construction, meaning from when the request was created
            // rather than when it is used.
            this.created = System.currentTimeMillis();
            this.webAuthState = webAuthState;
            this.handler = handler;
        }

    }

    @Nonnull
    public URI createLoginRequest(
            @Nonnull String name,
            @Nonnull URI requestUri,
            @Nonnull WebAuthResponseHandler handler,
            @Nullable URI errorRedirectUri,
            boolean useBroker,
            boolean forceAuth
    ) throws IdpAdapterManagerException {
        WebAuthState.Builder webAuthStateBuilder = WebAuthState.builder(errorRedirectUri);

        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
        URI loginUri = idpAdapterManager.generateWebAuthRequestUri(name, requestUri, webAuthStateBuilder, useBroker, forceAuth);

        WebAuthState webAuthState = webAuthStateBuilder.build();
        String state = webAuthState.state();
        WebAuthCallback callback = new WebAuthCallback(webAuthState, handler);

        synchronized (updateLock) {
            webAuthCallbacks.put(state, callback);
        }

        return loginUri;
    }

    /**
     * The map key is the caller's state string, not the state of the WebAuthState built here with
     * a null error redirect. put replaces any callback already stored under that key.
     */
    public void registerHandler (String state, WebAuthResponseHandler handler) {
        WebAuthState webAuthState = WebAuthState.builder(null).build();
        WebAuthCallback callback = new WebAuthCallback(webAuthState, handler);

        synchronized (updateLock) {
            webAuthCallbacks.put(state, callback);
        }
    }

    @Nonnull
    public URI createLogoutRequest(
        @Nonnull String name,
        @Nonnull URI requestUri,
        @Nonnull WebAuthResponseHandler handler,
        @Nullable URI errorRedirectUri,
        @Nullable String signedAttributesDocument,
        boolean useBroker
    ) throws IdpAdapterManagerException {
        WebAuthState.Builder webAuthStateBuilder = WebAuthState.builder(errorRedirectUri);

        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
        URI logoutUri = idpAdapterManager.generateLogoutRequestUri(name, requestUri, webAuthStateBuilder, signedAttributesDocument, useBroker);

        WebAuthState webAuthState = webAuthStateBuilder.build();
        String state = webAuthState.state();
        WebAuthCallback callback = new WebAuthCallback(webAuthState, handler);

        synchronized (updateLock) {
            webAuthCallbacks.put(state, callback);
        }

        return logoutUri;
    }

}
