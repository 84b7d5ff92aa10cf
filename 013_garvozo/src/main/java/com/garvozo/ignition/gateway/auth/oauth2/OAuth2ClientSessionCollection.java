package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Per-session container holding one OAuth2ClientSession for each client name.
 */
@NullMarked
public class OAuth2ClientSessionCollection extends AbstractDefaultSession<OAuth2ClientSessionCollectionManager> {

    /**
     * The same expiry applies here: 5 minutes idle or 30 minutes after creation. When that expires
     * a client session, its removal listener closes it, which also empties its pending caches.
     */
    private final LoadingCache<Key, OAuth2ClientSession> clientSessions = CacheBuilder.newBuilder()
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .expireAfterWrite(30, TimeUnit.MINUTES)
        // a removal listener is required to ensure that the client session gets cleaned up completely
        .removalListener((RemovalNotification<Key, OAuth2ClientSession> notification) -> {
            @Nullable OAuth2ClientSession clientSession = notification.getValue();
            if (clientSession != null) {
                clientSession.close();
            }
        })
        .build(new CacheLoader<Key, OAuth2ClientSession>() {
            @Override
            public OAuth2ClientSession load(Key key) {
                return new OAuth2ClientSession(key.name);
            }
        });

    OAuth2ClientSessionCollection(OAuth2ClientSessionCollectionManager manager, String id) {
        super(manager, id);
    }

    @Override
    protected void onShutdown() {
        clientSessions.invalidateAll();
    }

    /**
     * Names that differ only in case share one key, so "Foo" and "foo" resolve to the same client
     * session.
     */
    private record Key(String name) {
        private Key {
            Objects.requireNonNull(name, "name cannot be null");
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Key that = (Key) o;

            return StringUtils.equalsIgnoreCase(name, that.name);
        }

        /**
         * Lower-casing the name before hashing keeps hashCode consistent with the case-insensitive
         * equals; hashing the raw name would break the cache lookup.
         */
        @Override
        public int hashCode() {
            // the name of the client needs to be case-insensitive
            return Objects.hash(StringUtils.lowerCase(name));
        }
    }

    /**
     * Retrieves a {@link OAuth2ClientSession} from this {@link OAuth2ClientSessionCollection} or
     * {@link Optional#empty()} if there was no value for the supplied {@code name}.
     *
     * @param name the name of the OAuth2 client that the {@link OAuth2ClientSession} belongs to.
     *
     * @return the {@link OAuth2ClientSession} or {@link Optional#empty()} if there was no
     * {@link OAuth2ClientSession} for the supplied {@code name}.
     */
    public Optional<OAuth2ClientSession> getClientSession(String name) {
        // This never creates a session, so an authorize or callback request without a session set
        // up earlier gets an empty result.
        Key key = new Key(name);
        OAuth2ClientSession clientSession = clientSessions.getIfPresent(key);
        return Optional.ofNullable(clientSession);
    }

    /**
     * Retrieves a {@link OAuth2ClientSession} from this {@link OAuth2ClientSessionCollection} or creates one if there
     * was no value for the supplied {@code name} and then returns it.
     *
     * @param name the name of the OAuth2 client that the {@link OAuth2ClientSession} belongs to.
     *
     * @return the existing or newly created {@link OAuth2ClientSession}.
     */
    public OAuth2ClientSession getOrCreateClientSession(String name) {
        // Loads a new session on a miss. The session keeps the case of the name from the first
        // call.
        Key key = new Key(name);
        return clientSessions.getUnchecked(key);
    }
}
