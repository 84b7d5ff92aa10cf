/*
 * Keeps live sessions for one provider in a Guava cache keyed by a random URL-safe ID, with
 * optional idle and absolute expiry. Sessions are created and started here, then looked up by ID.
 * A session leaves the cache through expiry, through its own invalidate callback (removeSession),
 * or by being replaced. Every removal goes through SessionRemovalListener, which shuts the removed
 * session down.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Base64;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.annotation.Nonnull;

class OIDCProviderSessionsImpl implements OIDCProviderSessions {
    private static final int SESSION_ID_ENTROPY = 32;
    private final LoggerEx log;
    private final Random random;
    private final Cache<String, OIDCProviderSessionImpl> sessions;

    /**
     * Both limits are in minutes, and a value of zero or below skips that limit. For example,
     * inactivityTimeout 30 with expiry 480 removes a session after 30 idle minutes, or 480 minutes
     * after creation even while it is in use.
     */
    OIDCProviderSessionsImpl(LoggerEx log, Random random, LongSupplier ticker, long inactivityTimeout, long expiry) {
        this.log = log;
        this.random = random;
        CacheBuilder<String, OIDCProviderSessionImpl> cacheBuilder = CacheBuilder
            .newBuilder()
            .ticker(new LongSupplierTicker(ticker))
            .removalListener(new SessionRemovalListener());
        if (inactivityTimeout > 0) {
            cacheBuilder.expireAfterAccess(inactivityTimeout, TimeUnit.MINUTES);
        }
        if (expiry > 0) {
            cacheBuilder.expireAfterWrite(expiry, TimeUnit.MINUTES);
        }
        sessions = cacheBuilder.build();
    }

    private class SessionRemovalListener implements RemovalListener<String, OIDCProviderSessionImpl> {
        @Override
        public void onRemoval(@Nonnull RemovalNotification<String, OIDCProviderSessionImpl> notification) {
            String sessionId = notification.getKey();
            OIDCProviderSessionImpl oidcProviderSession = notification.getValue();
            RemovalCause removalCause = notification.getCause();
            log.debugf("Session with ID '%s' removed. Cause: '%s'", sessionId, removalCause);
            try {
                // This runs for every removal cause, so a session that expires or is invalidated
                // has its subject cleared and its challenges shut down. A failure here is logged
                // so the cache operation that triggered the removal is not disrupted.
                oidcProviderSession.shutdown();
            } catch (Exception e) {
                log.errorf("Unable to shutdown removed session with ID '%s'", sessionId, e);
            }
        }
    }

    @Override
    public Optional<? extends OIDCProviderSession> get(String id) {
        // A null ID, or an unknown or expired ID, gives an empty Optional.
        return Optional.ofNullable(id).map(sessions::getIfPresent);
    }

    @Override
    public ImmutableCollection<? extends OIDCProviderSession> get() {
        // Returns a copy, so later creations or removals do not change a collection already
        // returned.
        return ImmutableList.copyOf(sessions.asMap().values());
    }

    private String generateSessionId() {
        byte[] bytes = new byte[SESSION_ID_ENTROPY];
        random.nextBytes(bytes);
        // Each ID comes from 32 random bytes encoded as 43 URL-safe Base64 characters, with no
        // padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public OIDCProviderSession create() {
        String sessionId = generateSessionId();
        OIDCProviderSessionImpl newOidcProviderSession = new OIDCProviderSessionImpl(
            sessionId,
            () -> removeSession(sessionId)
        );
        // The session is started before being stored, so lookups never see a session that has not
        // started.
        newOidcProviderSession.startup();
        OIDCProviderSessionImpl oldOidcProviderSession = sessions.asMap().put(sessionId, newOidcProviderSession);
        log.debugf("Session with ID '%s' created", sessionId);
        // On a duplicate ID the new session takes the slot and the previous session is shut down.
        // The ID is logged only at debug level.
        if (oldOidcProviderSession != null) {
            if (log.isDebugEnabled()) {
                log.debugf("Session collision for session ID '%s'", sessionId);
            } else {
                log.warnf("Session collision");
            }
            oldOidcProviderSession.shutdown();
        }
        return newOidcProviderSession;
    }

    private void removeSession(String id) {
        sessions.invalidate(id);
    }
}
