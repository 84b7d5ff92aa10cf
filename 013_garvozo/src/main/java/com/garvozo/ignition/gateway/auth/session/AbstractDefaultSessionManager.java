package com.garvozo.ignition.gateway.auth.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.util.LongSupplierTicker;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

/**
 * Keeps sessions in a Guava cache keyed by internal ID; eviction by timeout shuts the evicted
 * session down.
 */
public abstract class AbstractDefaultSessionManager<
        C extends SessionCreationContext, M extends AbstractDefaultSessionManager<C, M, S>, S extends AbstractDefaultSession<M>>
    extends AbstractSessionManager<C, M, S> {
    protected final SessionManagerConfig config;
    private final Cache<String, S> cache;

    protected AbstractDefaultSessionManager(SessionManagerContext context, SessionManagerConfig config) {
        super(context);
        this.config = Objects.requireNonNull(config, "config cannot be null");
        cache = createCache();
    }

    private Cache<String, S> createCache() {
        var cacheBuilder = CacheBuilder.<String, S>newBuilder()
            .ticker(new LongSupplierTicker(context.getTicker()))
            .removalListener(new SessionRemovalListener());
        var cacheConfig = config.cacheConfig();

        // Add time-based expiration criteria. We don't want to add inactivity and expiry criteria if their durations
        // are zero, as this will cause immediate expiration.
        var inactivityTimeout = cacheConfig.inactivityTimeout();
        if (inactivityTimeout > 0) {
            // Set the timeout period (based on last access) after which the cache will evict the session.
            cacheBuilder.expireAfterAccess(inactivityTimeout, TimeUnit.MINUTES);
        }
        var expiry = cacheConfig.expiry();
        if (expiry > 0) {
            // Set the expiration period (based on creation) after which the cache will evict the session regardless of
            // activity.
            cacheBuilder.expireAfterWrite(expiry, TimeUnit.MINUTES);
        }

        return cacheBuilder.build();
    }

    /**
     * Cache removal listener to handle session invalidation.
     */
    private class SessionRemovalListener implements RemovalListener<String, S> {
        @Override
        public void onRemoval(@NonNull RemovalNotification<String, S> removalNotification) {
            var id = removalNotification.getKey();
            var removalCause = removalNotification.getCause();
            var log = context.getLog();
            log.debugf("Session with ID '%s' removed. Cause: '%s'", id, removalCause);

            // Only evictions (expiry, size, collection) shut down here; explicit removals and
            // replacements are shut down by the code that removed them, which avoids a double
            // shutdown that would throw.
            if (removalNotification.wasEvicted()) {
                // The notification value may be null.
                var session = removalNotification.getValue();
                if (session != null) {
                    session.shutdown();
                }
            }
        }
    }

    public SessionManagerConfig getConfig() {
        return config;
    }

    /**
     * Creates a new instance of the session class.
     *
     * @param instanceCreationContext the session instance creation context.
     * @return the new session instance.
     */
    protected abstract S createSessionInstance(SessionInstanceCreationContext<C> instanceCreationContext);

    @Override
    public Collection<S> getSessions() {
        var sessions = cache.asMap().values();
        // Copies the live map view so callers get a stable snapshot that later evictions cannot
        // change.
        return List.copyOf(sessions);
    }

    @Override
    public Optional<S> getSession(String id) {
        var session = cache.getIfPresent(id);
        return Optional.ofNullable(session);
    }

    @Override
    protected Optional<S> createSession(SessionInstanceCreationContext<C> instanceCreationContext) {
        // Create and attempt to insert new session. In case of a collision, discard and try again.
        var id = instanceCreationContext.id();
        var newSession = createSessionInstance(instanceCreationContext);
        // Started before insertion so that a session visible in the cache is always already
        // Running.
        newSession.startup();
        // putIfAbsent on the map view makes insert-if-new atomic; a later collision never replaces
        // an existing session.
        var oldSession = cache.asMap().putIfAbsent(id, newSession);
        if (oldSession == null) {
            return Optional.of(newSession);
        }
        context.getLog().debugf("Session ID collision: %s", id);
        // The losing instance was started, so it is shut down; the empty result makes the caller
        // retry with a new ID.
        newSession.shutdown();
        return Optional.empty();
    }

    @Override
    public Optional<S> removeSession(String id) {
        // Removal through the map view does not count as eviction, so the listener skips it and
        // shutdown happens here.
        var session = cache.asMap().remove(id);
        if (session == null) {
            return Optional.empty();
        }
        session.shutdown();
        return Optional.of(session);
    }

    /**
     * Package-private hook for AbstractDefaultSession.invalidate; true only when this exact
     * instance was mapped to the ID and was removed.
     */
    boolean removeSession(String id, AbstractDefaultSession<?> session) {
        var sessions = cache.asMap();
        var sessionToRemove = sessions.get(id);
        // noinspection SuspiciousMethodCalls
        return sessionToRemove == session && sessions.remove(id, sessionToRemove);
    }

    @Override
    protected String getCookieName() {
        return config.cookieConfig().name();
    }

    @Override
    protected String getCookiePath(RequestContext requestContext) {
        return config.cookieConfig().path();
    }

    @Override
    protected Map<String, String> getCookieAttributes() {
        return config.cookieConfig().attributes();
    }
}
