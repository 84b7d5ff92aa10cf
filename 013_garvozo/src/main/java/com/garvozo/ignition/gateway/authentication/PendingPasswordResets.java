package com.garvozo.ignition.gateway.authentication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.util.LongSupplierTicker;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Holds pending password resets keyed by random tokens. Each entry expires five minutes after it
 * is written. Adding or removing requires the lifecycle to be running, while lookups do not.
 */
public class PendingPasswordResets extends AbstractLifecycle {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PendingPasswordResets");

    private final com.google.common.cache.Cache<String, Entry> cache;

    public PendingPasswordResets(LongSupplier ticker) {
        // The ticker is injected so expiry follows the supplied clock rather than system time,
        // which lets tests advance time without waiting.
        cache = CacheBuilder.newBuilder()
            .ticker(new LongSupplierTicker(ticker))
            .removalListener(new EntryRemovalListener())
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();
    }

    private static class EntryRemovalListener implements RemovalListener<String, Entry> {

        @Override
        public void onRemoval(RemovalNotification<String, Entry> removalNotification) {
            RemovalCause cause = removalNotification.getCause();

            // Fires for explicit removal, expiry and shutdown alike. The notification's text
            // includes the entry's toString, so user and scope appear in debug logs.
            LOG.debugf("Invalidating cache entry %s: %s", removalNotification, cause);
        }
    }

    /**
     * Gets the cache entry for a given token, if it exists. A missing token can occur for any number of reasons,
     * such as if the token has timed out, has never existed, or an empty string is provided.
     *
     * @param token a lookup token, or {@code null}
     * @return the token's associated entry, if one exists
     */
    public Optional<Entry> get(@Nullable String token) {
        // A null token yields an empty result without touching the cache. An expired entry is also
        // reported as absent.
        return Optional.ofNullable(token)
            .map(cache::getIfPresent);
    }

    private void checkRunning() {
        if (!isRunning()) {
            throw new IllegalStateException("not running");
        }
    }

    /**
     * Adds a new entry to the cache, generating a new lookup token in the process. Five minutes after it was
     * written, the entry will be automatically removed.
     *
     * @param pendingPasswordReset data to cache
     * @return a token associated with the given entry
     */
    public String add(Entry pendingPasswordReset) {
        // Without this check, tokens could be issued before startup or after shutdown.
        checkRunning();

        // Each call draws a fresh random token, so adding the same entry twice yields two
        // independent tokens.
        String token = AuthUtil.generateRandomBase64String(32);
        cache.put(token, pendingPasswordReset);
        return token;
    }

    /**
     * Attempts to remove an existing cache entry. If the token is unknown, an empty {@code Optional} is returned.
     * This typically happens when the token has expired based on timeout or has otherwise been removed earlier.
     *
     * @param token a lookup token, or {@code null}
     * @return the removed entry, if any
     */
    public Optional<Entry> remove(@Nullable String token) {
        // Removal also requires the running state, so consuming a token after shutdown throws
        // instead of returning empty.
        checkRunning();

        if (token == null) {
            return Optional.empty();
        }

        // Removing through the map view returns the removed value in one step, so only one of two
        // concurrent callers gets the entry.
        Entry pendingReset = cache.asMap().remove(token);
        return Optional.ofNullable(pendingReset);
    }

    @Override
    protected void onStartup() {}

    @Override
    protected void onShutdown() {
        // Drops every outstanding token, so a restart leaves earlier reset links invalid.
        cache.invalidateAll();
    }


    /**
     * Immutable data for one reset. Only the failover user source may be null, and it is exposed
     * as an Optional.
     */
    public static class Entry {

        private final String userSource;
        private final String failoverUserSource;
        private final String user;
        private final String scope;

        public Entry(String userSource, @Nullable String failoverUserSource, String user, String scope) {
            this.userSource = userSource;
            this.failoverUserSource = failoverUserSource;
            this.user = user;
            this.scope = scope;
        }

        public String getUserSource() {
            return userSource;
        }

        public Optional<String> getFailoverUserSource() {
            return Optional.ofNullable(failoverUserSource);
        }

        public String getUser() {
            return user;
        }

        public String getScope() {
            return scope;
        }

        @Override
        public String toString() {
            return "Entry{" +
                "userSource='" + userSource + '\'' +
                ", failoverUserSource='" + failoverUserSource + '\'' +
                ", user='" + user + '\'' +
                ", scope='" + scope + '\'' +
                '}';
        }
    }
}
