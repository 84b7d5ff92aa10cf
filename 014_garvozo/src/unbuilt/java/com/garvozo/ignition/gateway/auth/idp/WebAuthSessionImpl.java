/*
 * Tracks one web login against a named IdP adapter and publishes what it grants. The session moves
 * from CREATED to RUNNING to SHUTDOWN, and updateLock guards that state together with the adapter,
 * parsed attributes and mapped user. Login responses, logout and adapter-change events each update
 * those fields and then rebuild an immutable context snapshot, which getContext reads without
 * locking. When a rebuild changes the user or the security level grants, a
 * WebAuthSessionChangeEvent is posted on the session's own bus after the lock is released. Public
 * entry points run inside mdc, so their log lines carry the adapter name.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.policy.SecurityLevelPolicyEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionChangeEvent;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Level;
import org.slf4j.MDC;

public class WebAuthSessionImpl implements WebAuthSession {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebAuthSessionImpl");

    /**
     * May be null; then no adapter is ever resolved, and only change events whose name is also
     * null pass the case-insensitive match in the listener.
     */
    private final String name;
    private final IdpAdapterManagerImpl idpAdapterManager;

    /**
     * Guards the four fields below; the context field is volatile instead, because it is only ever
     * replaced whole and is read without this lock.
     */
    private final Object updateLock;
    private final IdpAdapterChangeListener idpAdapterChangeListener;
    private final ImmutableCollection<String> securityZones;
    private final EventBus eventBus;

    @GuardedBy("updateLock")
    private State state = State.CREATED;
    @GuardedBy("updateLock")
    private IdpAdapter idpAdapter;
    @GuardedBy("updateLock")
    private AttributeSource attributeSource;
    @GuardedBy("updateLock")
    private WebAuthUser user;

    /**
     * Holds an immutable snapshot built by refreshWebAuthSessionContext or the empty constructor;
     * it is replaced, never mutated.
     */
    private volatile WebAuthSessionContextImpl webAuthSessionContext;

    private enum State {
        CREATED, RUNNING, SHUTDOWN
    }

    WebAuthSessionImpl(
        @Nullable String name,
        @Nonnull IdpAdapterManagerImpl idpAdapterManager,
        @Nonnull ImmutableCollection<String> securityZones
    ) {
        this.name = name;
        this.idpAdapterManager = idpAdapterManager;
        this.securityZones = securityZones;

        // Exceptions thrown by subscribers of this bus are logged here under the session's MDC
        // rather than reaching the code that posted the event.
        eventBus = new EventBus((throwable, ctx) -> mdc(() -> {
            LOG.error("Uncaught throwable in the WebAuthSession Event Bus", throwable);
        }));

        updateLock = new Object();
        idpAdapterChangeListener = new IdpAdapterChangeListener();
        webAuthSessionContext = new WebAuthSessionContextImpl();
    }

    @GuardedBy("updateLock")
    private void checkState(@Nonnull State expectedState) {
        assert Thread.holdsLock(updateLock);
        if (!Objects.equals(state, expectedState)) {
            throw new IllegalStateException(String.format(
                "Current state is '%s' - expected state to be '%s'",
                state, expectedState
            ));
        }
    }

    private void mdc(@Nonnull Runnable r) {
        // The closeable removes the MDC key when the block exits, and a null name is logged as the
        // text "null".
        try (MDC.MDCCloseable ignored = MDC.putCloseable("idp-adapter-name", Objects.toString(name))) {
            r.run();
        }
    }

    private <T> T mdc(@Nonnull Supplier<T> s) {
        try (MDC.MDCCloseable ignored = MDC.putCloseable("idp-adapter-name", Objects.toString(name))) {
            return s.get();
        }
    }

    @Override
    public void startup() {
        // The cast selects the Runnable overload of mdc.
        mdc((Runnable) this::startupInternal);
    }

    private void startupInternal() {
        synchronized (updateLock) {
            checkState(State.CREATED);

            LOG.trace("Starting up web auth session");
            // The listener below synchronizes on this same lock, so change events arriving on
            // other threads wait until the adapter has been resolved.
            state = State.RUNNING;

            idpAdapterManager.getEventBus().register(idpAdapterChangeListener);
            // getIdpAdapter returns an Optional, so an unknown or null name leaves idpAdapter null
            // and yields the empty context.
            idpAdapter = Optional
                .ofNullable(name)
                .flatMap(idpAdapterManager::getIdpAdapter)
                .orElse(null);
            // The change flag is ignored here, so startup never posts a session change event.
            refreshWebAuthSessionContext();
        }
    }

    @Override
    public void shutdown() {
        mdc((Runnable) this::shutdownInternal);
    }

    private void shutdownInternal() {
        synchronized (updateLock) {
            checkState(State.RUNNING);

            LOG.trace("Shutting down web auth session");
            state = State.SHUTDOWN;

            idpAdapterManager.getEventBus().unregister(idpAdapterChangeListener);
            // Readers after shutdown see no user and no grants; the guarded fields keep their
            // values, but every path that uses them fails the RUNNING check, except logout
            // responses.
            webAuthSessionContext = new WebAuthSessionContextImpl();
        }
    }

    public @Nonnull Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @Override
    public @Nonnull WebAuthSessionContext getContext() {
        return webAuthSessionContext;
    }

    @GuardedBy("updateLock")
    private boolean refreshWebAuthSessionContext() {
        assert Thread.holdsLock(updateLock);

        WebAuthSessionContextImpl oldWebAuthSessionContext = webAuthSessionContext;

        if (idpAdapter == null) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, "IdP Adapter does not exist - invalidating the user");
            webAuthSessionContext = new WebAuthSessionContextImpl();
        } else {
            // The adapter evaluates policies against whatever attributes and user are current, and
            // either may be null, for example right after logout.
            SecurityLevelPolicyEvaluationContextImpl slpec =
                new SecurityLevelPolicyEvaluationContextImpl(securityZones, attributeSource, user);

            ImmutableCollection<SecurityLevelConfig> securityLevelGrants =
                idpAdapter.grantSecurityLevels(slpec);

            webAuthSessionContext = new WebAuthSessionContextImpl(
                attributeSource, user, securityLevelGrants
            );
        }

        return !Objects.equals(oldWebAuthSessionContext, webAuthSessionContext);
    }

    @Override
    public void onLoginResponse(
        @Nonnull WebAuthResponseContext webAuthResponseContext
    ) {
        // Discards the cancel flag that handleLoginResponse returns.
        mdc(() -> onLoginResponseInternal(webAuthResponseContext));
    }

    public boolean handleLoginResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        return mdc(() -> onLoginResponseInternal(webAuthResponseContext));
    }

    /**
     * Handle the login response.
     *
     * @param webAuthResponseContext the {@link WebAuthResponseContext} provided by the web server
     * @return {@code true} if the user cancelled the operation; {@code false} otherwise
     */
    private boolean onLoginResponseInternal(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        final boolean webAuthSessionContextChanged;

        synchronized (updateLock) {
            checkState(State.RUNNING);

            if (idpAdapter == null) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unable to handle login response: IdP Adapter does not exist"
                );
                // A missing adapter counts as a failure rather than a cancellation.
                return false;
            }

            try {
                // attributeSource is replaced only on success; if parsing fails, the previous
                // attributes, user and context are all kept.
                attributeSource = idpAdapter.parseAttributes(webAuthResponseContext);
            } catch (IdpAdapterException e) {
                final boolean cancelled = e.isCancelled();

                if (cancelled) {
                    LOG.debug("Unable to handle login response", e);
                } else {
                    LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to handle login response", e);
                }

                // A cancelled parse returns true and a real failure returns false; neither
                // refreshes the context or posts an event.
                return cancelled;
            }

            // If mapping finds no user, the attributes are still kept and grants can still be
            // derived from them with a null user.
            user = idpAdapter.mapUser(attributeSource).orElse(null);
            webAuthSessionContextChanged = refreshWebAuthSessionContext();
        }

        // TODO: use old and new webAuthSessionContext in POST event
        if (webAuthSessionContextChanged) {
            eventBus.post(new WebAuthSessionChangeEvent() {});
        }

        return false;
    }

    @Override
    public void onLogoutResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        mdc(() -> {
            onLogoutResponseInternal(webAuthResponseContext);
        });
    }

    private void onLogoutResponseInternal(
        @Nonnull WebAuthResponseContext webAuthResponseContext
    ) {
        // There is no state check here, so this also runs before startup or after shutdown; the
        // session's user and attributes are left untouched.
        synchronized (updateLock) {
            if (idpAdapter == null) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unable to handle logout response: IdP Adapter does not exist"
                );
                return;
            }

            try {
                // Parse errors are only logged; the caller gets no signal that the logout response
                // failed.
                idpAdapter.parseWebAuthEndSessionResponse(webAuthResponseContext);
            } catch (IdpAdapterException e) {
                LogUtil.logOncePerMinute(
                    LOG,
                    Level.ERROR,
                    Level.DEBUG,
                    "Unable to parse logout response from IdP",
                    e
                );
            }
        }
    }

    /**
     * Handle a logout operation.
     *
     * @return an optional containing the signed attributes document for the current user if
     * there was one; an empty optional otherwise.
     */
    @Override
    public Optional<String> logout() {
        return mdc(this::logoutInternal);
    }

    private @Nonnull Optional<String> logoutInternal() {
        final Optional<String> signedAttributesDocument;
        final boolean webAuthSessionContextChanged;

        synchronized (updateLock) {
            checkState(State.RUNNING);

            // The signed document is read before the attribute source is cleared, so it is still
            // returned to the caller after the session forgets it.
            if (attributeSource == null) {
                signedAttributesDocument = Optional.empty();
            } else {
                signedAttributesDocument = attributeSource.getSignedAttributesDocument();
                attributeSource = null;
            }

            // Grants are then recomputed with null attributes and a null user, so any policy that
            // grants levels without a login can still apply.
            user = null;
            webAuthSessionContextChanged = refreshWebAuthSessionContext();
        }

        // TODO: use old and new webAuthSessionContext in POST event
        if (webAuthSessionContextChanged) {
            eventBus.post(new WebAuthSessionChangeEvent() {});
        }

        return signedAttributesDocument;
    }

    public @Nonnull EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Equality and hash use only user and grants and deliberately leave out the attribute source;
     * this is what decides whether a change event is posted.
     */
    private static class WebAuthSessionContextImpl implements WebAuthSessionContext {
        private final AttributeSource attributeSource;
        private final WebAuthUser user;
        private final ImmutableCollection<SecurityLevelConfig> securityLevelGrants;

        /**
         * Empty context with no attributes, no user and an empty grant set, used when there is no
         * adapter or after shutdown.
         */
        private WebAuthSessionContextImpl() {
            this(null, null, ImmutableSet.of());
        }

        private WebAuthSessionContextImpl(
            @Nullable AttributeSource attributeSource,
            @Nullable WebAuthUser user,
            @Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelGrants
        ) {
            this.attributeSource = attributeSource;
            this.user = user;
            this.securityLevelGrants = securityLevelGrants;
        }

        @Override
        public @Nonnull Optional<AttributeSource> getAttributeSource() {
            return Optional.ofNullable(attributeSource);
        }

        @Override
        public @Nonnull Optional<WebAuthUser> getUser() {
            return Optional.ofNullable(user);
        }

        @Override
        public @Nonnull ImmutableCollection<SecurityLevelConfig> getSecurityLevelGrants() {
            return securityLevelGrants;
        }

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
     * Read-only inputs handed to the adapter's grantSecurityLevels: the session's zones plus the
     * current, possibly null, attributes and user.
     */
    private static class SecurityLevelPolicyEvaluationContextImpl
        implements SecurityLevelPolicyEvaluationContext {
        private final ImmutableCollection<String> securityZones;
        private final AttributeSource idpAttributeSource;
        private final WebAuthUser user;

        private SecurityLevelPolicyEvaluationContextImpl(
            @Nonnull ImmutableCollection<String> securityZones,
            @Nullable AttributeSource idpAttributeSource,
            @Nullable WebAuthUser user
        ) {
            this.securityZones = securityZones;
            this.idpAttributeSource = idpAttributeSource;
            this.user = user;
        }

        @Override
        public @Nonnull ImmutableCollection<String> getSecurityZones() {
            return securityZones;
        }

        @Override
        public @Nonnull Optional<AttributeSource> getIdpAttributeSource() {
            return Optional.ofNullable(idpAttributeSource);
        }

        @Override
        public @Nonnull Optional<WebAuthUser> getUser() {
            return Optional.ofNullable(user);
        }
    }

    /**
     * Inner class, so its handler reads and writes the enclosing session's guarded fields; it is
     * registered on the manager's bus from startup to shutdown.
     */
    private class IdpAdapterChangeListener {
        @Subscribe
        private void onIdpAdapterChange(@Nonnull IdpAdapterManagerChangeEvent changeEvent) {
            mdc(() -> {
                onIdpAdapterChangeInternal(changeEvent);
            });
        }

        private void onIdpAdapterChangeInternal(@Nonnull IdpAdapterManagerChangeEvent changeEvent) {
            final boolean webAuthSessionContextChanged;

            synchronized (updateLock) {
                // An event handled while the session is not RUNNING throws IllegalStateException
                // to the manager's bus.
                checkState(State.RUNNING);

                final String newName = changeEvent.getName();

                // The name match ignores case, so a change to adapter "Main" also reaches a
                // session named "main".
                if (!StringUtils.equalsIgnoreCase(name, newName)) {
                    LOG.tracef("Ignoring IdP Adapter Change event for IdP '%s'", newName);
                    return;
                }

                LOG.trace("Got IdP Adapter Change event");

                final IdpAdapter oldIdpAdapter = idpAdapter;

                // The adapter is looked up again by the event's name; if it has been removed,
                // idpAdapter becomes null and the next refresh yields the empty context.
                idpAdapter = Optional
                    .ofNullable(newName)
                    .flatMap(idpAdapterManager::getIdpAdapter)
                    .orElse(null);

                // The branches go from most to least disruptive: a strategy change drops the
                // login, a mapper change re-maps the user from the kept attributes, a policy
                // change only recomputes grants, and any other change leaves the context alone.
                IdpAdapter.Diff diff = IdpAdapter.diff(oldIdpAdapter, idpAdapter);

                if (diff.isWebAuthStrategyChanged()) {
                    attributeSource = null;
                    user = null;
                    webAuthSessionContextChanged = refreshWebAuthSessionContext();
                } else if (diff.isUserAttributeMapperChanged()) {
                    // The user is re-mapped without a new login; null attributes give a null user.
                    user = Optional.ofNullable(attributeSource).flatMap(idpAdapter::mapUser).orElse(null);
                    webAuthSessionContextChanged = refreshWebAuthSessionContext();
                } else if (diff.isDirectPoliciesChanged() || diff.isDerivedPoliciesChanged()) {
                    webAuthSessionContextChanged = refreshWebAuthSessionContext();
                } else {
                    webAuthSessionContextChanged = false;
                }
            }

            // Posted outside the lock, as in the login and logout paths.
            if (webAuthSessionContextChanged) {
                eventBus.post(new WebAuthSessionChangeEvent() {});
            }
        }
    }
}
