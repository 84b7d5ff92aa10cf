/*
 * Keeps one user's web-auth state for a named identity provider and publishes it as an immutable
 * WebAuthSessionContext snapshot. startup must come first and shutdown ends the session for good.
 * Login responses parse attributes and map a user, logout clears both, and provider changes
 * reported by the IdentityProviderManager arrive through ChangeListener. The guarded fields change
 * only under updateLock, and most changes end by rebuilding the snapshot. When the new snapshot
 * differs from the old one, a WebAuthSessionChangeEvent is posted on the EventBus after the lock
 * is released. Each public entry point runs inside mdc, so log lines carry the provider name.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Level;
import org.slf4j.MDC;

/**
 * A Web Auth Session manages Web Auth operations for a Web Auth User.
 */
public class WebAuthSession {

    private final static LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebAuthSession");

    /**
     * Monitor for state, identityProvider, attributeSource and user; every read-modify-write of
     * them holds it, and it is released before events are posted so subscribers, which the
     * EventBus runs on the posting thread, never execute while holding it.
     */
    private final Object updateLock = new Object();

    /**
     * The lifecycle only moves forward, CREATED to RUNNING to SHUTDOWN; checkState rejects calls
     * made in the wrong phase, so a session cannot be started twice or restarted after shutdown.
     */
    private enum State {CREATED, RUNNING, SHUTDOWN}

    // START GUARDED BY UPDATE LOCK SECTION

    private State state = State.CREATED;

    /**
     * One listener instance per session, so the object registered in startup is the same one
     * removed in shutdown.
     */
    private final ChangeListener changeListener = new ChangeListener();

    private final String name;
    private final IdentityProviderManager identityProviderManager;
    /**
     * Granted as children of the reserved SecurityZones level when no provider exists, and handed
     * to the provider's evaluation otherwise.
     */
    private final ImmutableCollection<String> securityZones;

    /**
     * Null before startup, when name is null, or when the manager has no provider under name;
     * every path that uses it checks for null first.
     */
    private ManagedIdentityProvider identityProvider;
    /**
     * Set on a successful login and cleared on logout or when the provider settings change; it can
     * be present while user is null if mapping found no user.
     */
    private AttributeSource attributeSource;
    private WebAuthUser user;

    // END GUARDED BY UPDATE LOCK SECTION

    private volatile WebAuthSessionContextImpl webAuthSessionContext;

    private final EventBus eventBus;

    /**
     * Instantiates a new Web Auth Session.
     * <p>
     * Calls to this constructor should be careful not to leak this to other threads before completing construction.
     *
     * @param name                    The name of the associated Identity Provider (may be null)
     * @param identityProviderManager The associated Identity Provider Manager (may not be null)
     * @param securityZones           The default security zones for every login response (may not be null)
     */
    public WebAuthSession(final String name, final IdentityProviderManager identityProviderManager, final ImmutableCollection<String> securityZones) {
        this.name = name;
        this.identityProviderManager = Objects.requireNonNull(identityProviderManager, "identityProviderManager cannot be null");
        this.securityZones = Objects.requireNonNull(securityZones, "securityZones cannot be null");

        // The exception handler catches throwables from subscribers, so a failing subscriber is
        // logged with the provider name instead of reaching the code that posted the event.
        eventBus = new EventBus((throwable, ctx) -> mdc(() -> LOG.error("Uncaught throwable in the WebAuthSession Event Bus", throwable)));

        // Until startup, and for good when name is null, the published context has no user and
        // only the default zone grant.
        webAuthSessionContext = new WebAuthSessionContextImpl(null, null, grantSecurityLevels());
    }

    /**
     * Checks the state and throws an exception on mismatch.
     * <p>
     * Caller MUST hold the updateLock.
     *
     * @param expectedState The expected state
     */
    private void checkState(final State expectedState) {
        // The assertion only runs when JVM assertions are enabled; without them a caller that does
        // not hold the lock goes undetected.
        assert Thread.holdsLock(updateLock);

        if (!Objects.equals(state, expectedState)) {
            throw new IllegalStateException(String.format("Current state is '%s' - expected state to be '%s'", state, expectedState));
        }
    }

    private void mdc(final Runnable r) {
        // putCloseable removes the key when the block exits, so the entry lasts only for r;
        // Objects.toString writes the text "null" for a null name instead of throwing.
        try (MDC.MDCCloseable ignored = MDC.putCloseable("identity-provider", Objects.toString(name))) {
            r.run();
        }
    }

    /**
     * Same as the Runnable form but returns the supplier's value, for entry points that hand back
     * a result.
     */
    private <T> T mdc(final Supplier<T> s) {
        try (MDC.MDCCloseable ignored = MDC.putCloseable("identity-provider", Objects.toString(name))) {
            return s.get();
        }
    }

    private void startupInternal() {
        synchronized (updateLock) {
            checkState(State.CREATED);
            LOG.trace("Starting up web auth session");

            // State is set before the listener is registered, so any change callback that obtains
            // the lock after this block passes its checkState(RUNNING).
            state = State.RUNNING;

            // With no name there is nothing to watch; the session still counts as running and
            // keeps the constructor's default context.
            if (name != null) {
                identityProviderManager.addChangeListener(name, changeListener);

                identityProvider = identityProviderManager.getIdentityProvider(name).orElse(null);

                // The changed flag is ignored here, so startup never posts an event.
                refreshWebAuthSessionContext();
            }
        }
    }

    public void startup() {
        mdc(this::startupInternal);
    }

    private void shutdownInternal() {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            LOG.trace("Shutting down web auth session");

            // SHUTDOWN is terminal; later login, logout or listener calls fail checkState with
            // IllegalStateException.
            state = State.SHUTDOWN;

            if (name != null) {
                identityProviderManager.removeChangeListener(name, changeListener);
                // Only the published context is reset to the default grant; identityProvider,
                // attributeSource and user keep their values and no event is posted.
                webAuthSessionContext = new WebAuthSessionContextImpl(null, null, grantSecurityLevels());
            }
        }
    }

    public void shutdown() {
        mdc(this::shutdownInternal);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Read without the lock; the volatile field hands callers the most recently assigned snapshot,
     * whose fields are all final.
     */
    public WebAuthSessionContext getContext() {
        return webAuthSessionContext;
    }

    /**
     * The cause is required; a message is present only when one was passed to logout(message).
     */
    private static class WebAuthSessionChangeEventImpl implements WebAuthSessionChangeEvent {
        private final Cause cause;
        private final String message;

        private WebAuthSessionChangeEventImpl(final Cause cause) {
            this(cause, null);
        }

        private WebAuthSessionChangeEventImpl(final Cause cause, final String message) {
            this.cause = Objects.requireNonNull(cause, "cause cannot be null");
            this.message = message;
        }

        @Override
        public Cause getCause() {
            return cause;
        }

        @Override
        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }
    }

    /**
     * Refresh the {@link WebAuthSessionContext} based using current state.
     * <p>
     * Caller MUST hold the updateLock.
     *
     * @return {@code true} if the new context is not equal to the old context
     */
    private boolean refreshWebAuthSessionContext() {
        assert Thread.holdsLock(updateLock);

        final WebAuthSessionContextImpl oldWebAuthSessionContext = webAuthSessionContext;

        // Without a provider, the current user stays in the snapshot but gets only the default
        // zone grant and no provider-derived levels.
        if (identityProvider == null) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, "Identity Provider does not exist - invalidating the user");

            final ImmutableCollection<SecurityLevelConfig> securityLevelGrants = grantSecurityLevels();
            webAuthSessionContext = new WebAuthSessionContextImpl(attributeSource, user, securityLevelGrants);
        } else {
            // The provider computes the grants from zones, attributes and user; both of the last
            // two may be null, for example right after startup.
            final SecurityLevelEvaluationContextImpl evaluationContext = new SecurityLevelEvaluationContextImpl(securityZones, attributeSource, user);
            final ImmutableCollection<SecurityLevelConfig> securityLevelGrants = identityProvider.grantSecurityLevels(evaluationContext);
            webAuthSessionContext = new WebAuthSessionContextImpl(attributeSource, user, securityLevelGrants);
        }

        // Equality covers only user and grants (see WebAuthSessionContextImpl.equals), so new
        // attributes that yield the same user and grants do not count as a change and post no
        // event.
        return !Objects.equals(oldWebAuthSessionContext, webAuthSessionContext);
    }

    /**
     * Builds the fallback grant set: a single reserved SecurityZones level with the configured
     * zones as children. Zones A and B give one entry, SecurityZones with children A and B; an
     * empty collection gives that level with no children.
     */
    private ImmutableCollection<SecurityLevelConfig> grantSecurityLevels() {
        final SecurityLevelConfig secZones = ReservedSecurityLevel.SecurityZones.withChildren(securityZones.toArray(String[]::new));

        return ImmutableSet.<SecurityLevelConfig>builder()
            .add(secZones)
            .build();
    }

    /**
     * Returns the provider's exception so handleLoginResponse callers can react to it; an empty
     * result means either success or that no provider exists.
     */
    private Optional<IdentityProviderException> onLoginResponseInternal(final WebAuthResponseContext webAuthResponseContext) {
        final boolean webAuthSessionContextChanged;

        synchronized (updateLock) {
            checkState(State.RUNNING);

            if (identityProvider == null) {
                LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to handle login response: Identity Provider does not exist");
                // A missing provider returns the same empty result as success and changes nothing.
                return Optional.empty();
            }

            try {
                // attributeSource is replaced only if parsing succeeds; on either exception the
                // previous attributes and user stay in place.
                attributeSource = identityProvider.parseLoginResponse(webAuthResponseContext);
            } catch (final IdentityProviderCancellationException e) {
                LOG.debug("Unable to handle login response", e);
                return Optional.of(e);
            } catch (IdentityProviderException e) {
                LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to handle login response", e);
                return Optional.of(e);
            }

            // A provider may map no user from valid attributes; user then becomes null while
            // attributeSource is kept.
            user = identityProvider.mapUser(attributeSource).orElse(null);

            webAuthSessionContextChanged = refreshWebAuthSessionContext();
        }

        // Posted outside the lock; a repeated login that yields the same user and grants posts
        // nothing.
        if (webAuthSessionContextChanged) {
            final WebAuthSessionChangeEventImpl event = new WebAuthSessionChangeEventImpl(WebAuthSessionChangeEvent.Cause.Login);
            eventBus.post(event);
        }

        return Optional.empty();
    }

    public void onLoginResponse(final WebAuthResponseContext webAuthResponseContext) {
        // Runs the same path as handleLoginResponse but drops the returned exception, so failures
        // show only in the log.
        mdc(() -> onLoginResponseInternal(webAuthResponseContext));
    }

    public Optional<IdentityProviderException> handleLoginResponse(final WebAuthResponseContext webAuthResponseContext) {
        return mdc(() -> onLoginResponseInternal(webAuthResponseContext));
    }

    /**
     * Only passes the response to the provider to parse; attributes, user and context are
     * untouched, and parse errors are logged, not returned.
     */
    private void onLogoutResponseInternal(final WebAuthResponseContext webAuthResponseContext) {
        synchronized (updateLock) {
            if (identityProvider == null) {
                LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to handle logout response: IdP does not exist");
                return;
            }

            try {
                identityProvider.parseLogoutResponse(webAuthResponseContext);
            }
            catch (IdentityProviderException e) {
                LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to parse logout response from IdP", e);
            }
        }
    }

    public void onLogoutResponse(final WebAuthResponseContext webAuthResponseContext) {
        mdc(() -> onLogoutResponseInternal(webAuthResponseContext));
    }

    /**
     * Returns the signed attributes document of the attribute source being cleared, or empty when
     * there was no attribute source.
     */
    private Optional<String> logoutInternal(final String message) {
        final Optional<String> signedAttributesDocument;
        final boolean webAuthSessionContextChanged;

        synchronized (updateLock) {
            checkState(State.RUNNING);

            if (attributeSource == null) {
                signedAttributesDocument = Optional.empty();
            } else {
                signedAttributesDocument = attributeSource.getSignedAttributesDocument();
                attributeSource = null;
            }

            // user is cleared even when nobody was logged in, so the context is always rebuilt; in
            // that case it normally compares equal and no event is posted.
            user = null;

            webAuthSessionContextChanged = refreshWebAuthSessionContext();
        }

        if (webAuthSessionContextChanged) {
            // The optional message is carried only by this Logout event.
            final WebAuthSessionChangeEventImpl event = new WebAuthSessionChangeEventImpl(WebAuthSessionChangeEvent.Cause.Logout, message);
            eventBus.post(event);
        }

        return signedAttributesDocument;
    }

    public Optional<String> logout(final String message) {
        return mdc(() -> logoutInternal(message));
    }

    public Optional<String> logout() {
        return logout(null);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Snapshot that the session publishes; all fields are final and assigned once in the
     * constructor.
     */
    private static class WebAuthSessionContextImpl implements WebAuthSessionContext {
        private final AttributeSource attributeSource;
        private final WebAuthUser user;
        private final ImmutableCollection<SecurityLevelConfig> securityLevelGrants;

        private WebAuthSessionContextImpl(final AttributeSource attributeSource, final WebAuthUser user, final ImmutableCollection<SecurityLevelConfig> securityLevelGrants) {
            this.attributeSource = attributeSource;
            this.user = user;
            this.securityLevelGrants = Objects.requireNonNull(securityLevelGrants, "securityLevelGrants cannot be null");
        }

        @Override
        public Optional<AttributeSource> getAttributeSource() {
            return Optional.ofNullable(attributeSource);
        }

        @Override
        public Optional<WebAuthUser> getUser() {
            return Optional.ofNullable(user);
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevelGrants() {
            return securityLevelGrants;
        }

        /**
         * hashCode and equals both use user and grants and leave out attributeSource, so equal
         * contexts hash alike; this pair defines what refreshWebAuthSessionContext counts as a
         * change.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                .append(user)
                .append(securityLevelGrants)
                .toHashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final WebAuthSessionContextImpl that = (WebAuthSessionContextImpl) obj;

            return new EqualsBuilder()
                .append(user, that.user)
                .append(securityLevelGrants, that.securityLevelGrants)
                .isEquals();
        }
    }

    /**
     * Built on every refresh that has a provider, as the input to that provider's
     * grantSecurityLevels.
     */
    private static class SecurityLevelEvaluationContextImpl implements SecurityLevelEvaluationContext {
        private final ImmutableCollection<String> securityZones;
        private final AttributeSource attributeSource;
        private final WebAuthUser user;

        private SecurityLevelEvaluationContextImpl(final ImmutableCollection<String> securityZones, final AttributeSource attributeSource, final WebAuthUser user) {
            this.securityZones = Objects.requireNonNull(securityZones, "securityZones cannot be null");
            this.attributeSource = attributeSource;
            this.user = user;
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            return securityZones;
        }

        @Override
        public Optional<AttributeSource> getAttributeSource() {
            return Optional.ofNullable(attributeSource);
        }

        @Override
        public Optional<WebAuthUser> getUser() {
            return Optional.ofNullable(user);
        }
    }

    /**
     * Registered with the manager under name; run re-reads the provider and decides in three tiers
     * how much session state to reset.
     */
    private class ChangeListener implements Runnable {
        /**
         * Refreshes the identity provider.
         * <p>
         * Caller MUST hold the updateLock.
         *
         * @return {@code true} if the Web Auth Session Context changed
         */
        private boolean refreshIdentityProvider() {
            assert Thread.holdsLock(updateLock);

            // The previous provider is kept so that its configuration can be compared with the new
            // one.
            final ManagedIdentityProvider oldIdentityProvider = identityProvider;

            //noinspection unchecked
            final ExtensionPointConfig<IdentityProviderConfig, ?> oldConfig =
                Optional.ofNullable(oldIdentityProvider)
                    .map(ManagedIdentityProvider::resource)
                    .map(DecodedResource::config)
                    .orElse(null);

            // Looks the provider up again; null here means it was removed, and a provider that
            // reappears or is replaced goes through the same comparisons.
            identityProvider = Optional.ofNullable(name).flatMap(identityProviderManager::getIdentityProvider).orElse(null);

            //noinspection unchecked
            final ExtensionPointConfig<IdentityProviderConfig, ?> config =
                Optional.ofNullable(identityProvider)
                    .map(ManagedIdentityProvider::resource)
                    .map(DecodedResource::config)
                    .orElse(null);

            // Different settings, including one side being null because the provider was added or
            // removed, make the stored login invalid. Example: old settings present and new
            // provider missing, so attributeSource and user are cleared and the context is
            // rebuilt.
            if (!Objects.equals(
                Optional.ofNullable(oldConfig).map(ExtensionPointConfig::settings).orElse(null),
                Optional.ofNullable(config).map(ExtensionPointConfig::settings).orElse(null))) {
                // Identity Provider settings changed
                attributeSource = null;
                user = null;
                return refreshWebAuthSessionContext();
            }

            final IdentityProviderConfig oldProfile =
                Optional.ofNullable(oldConfig)
                    .map(ExtensionPointConfig::profile)
                    .orElse(null);

            final IdentityProviderConfig profile =
                Optional.ofNullable(config)
                    .map(ExtensionPointConfig::profile)
                    .orElse(null);

            // Settings are equal but the attribute mapper changed: the stored attributes are kept
            // and mapped to a user again by the current provider; with no attributes the user
            // becomes null.
            if (!Objects.equals(
                Optional.ofNullable(oldProfile).map(IdentityProviderConfig::userAttributeMapper).orElse(null),
                Optional.ofNullable(profile).map(IdentityProviderConfig::userAttributeMapper).orElse(null))) {
                // Identity Provider user attribute mapper changed
                user = Optional.ofNullable(attributeSource).flatMap(identityProvider::mapUser).orElse(null);
                return refreshWebAuthSessionContext();
            }

            // If neither the user grants nor the security level rules changed, the context already
            // matches and no event is needed; otherwise the grants are recomputed for the same
            // user.
            if (Objects.equals(
                Optional.ofNullable(oldProfile).map(IdentityProviderConfig::userGrants).orElse(null),
                Optional.ofNullable(profile).map(IdentityProviderConfig::userGrants).orElse(null))
                &&
                Objects.equals(
                    Optional.ofNullable(oldProfile).map(IdentityProviderConfig::securityLevelRules).orElse(null),
                    Optional.ofNullable(profile).map(IdentityProviderConfig::securityLevelRules).orElse(null))) {
                // User grants and security level rules have not changed - no further action
                return false;
            }

            // User grants and/or security level rules have changed - update the Web Auth Session Context
            return refreshWebAuthSessionContext();
        }

        /**
         * Fire the change event.
         * <p>
         * Caller MUST NOT hold the updateLock.
         */
        private void fireChangeEvent() {
            // Posting happens outside the lock, so subscribers, which the EventBus runs on this
            // thread, never hold updateLock.
            assert !Thread.holdsLock(updateLock);

            final WebAuthSessionChangeEventImpl event = new WebAuthSessionChangeEventImpl(WebAuthSessionChangeEvent.Cause.Settings);
            eventBus.post(event);
        }

        private void onIdentityProviderChange() {
            final boolean webAuthSessionContextChanged;

            synchronized (updateLock) {
                // Callbacks are accepted only while RUNNING; otherwise IllegalStateException
                // propagates to whoever called run.
                checkState(State.RUNNING);

                LOG.trace("Got IdP Change event");
                webAuthSessionContextChanged = refreshIdentityProvider();
            }

            if (webAuthSessionContextChanged) {
                fireChangeEvent();
            }
        }

        @Override
        public void run() {
            mdc(this::onIdentityProviderChange);
        }
    }
}
