/*
 * Holds in-progress authentication state between requests, keyed by a random token that add
 * returns. The caller later looks the entry up with get or claims it with remove. Entries expire
 * five minutes after they are put, every call first requires the lifecycle to be running, and
 * shutdown drops all entries. Each Entry fixes its OIDC request at creation and carries mutable
 * slots for the authenticated subject, the remember-me choice and a password-reset subject.
 */
package com.garvozo.ignition.gateway.auth.authn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class PendingAuthenticationChallenges extends AbstractLifecycle {

    /**
     * Expiry counts from the put, not from later reads. Setting values inside an Entry's
     * references is not a cache write, so an entry never lives past five minutes after add.
     */
    private final Cache<String, Entry> cache = CacheBuilder.newBuilder()
        .expireAfterWrite(5, TimeUnit.MINUTES)
        .build();

    /**
     * Called first by get, add and remove, so none of them touches the cache before startup or
     * after shutdown.
     */
    private void checkRunning() {
        if (!isRunning()) {
            throw new IllegalStateException("session is invalid");
        }
    }

    public Optional<Entry> get(String token) {
        checkRunning();

        Entry entry = cache.getIfPresent(token);
        return Optional.ofNullable(entry);
    }

    public String add(Entry pendingAuthenticationChallenge) {
        checkRunning();

        String token = AuthUtil.generateRandomBase64String(32);
        cache.put(token, pendingAuthenticationChallenge);
        return token;
    }

    public Optional<Entry> remove(String token) {
        checkRunning();

        // Removing through the map view is atomic, so when two callers claim the same token only
        // one receives the entry.
        Entry pendingAuthenticationChallenge = cache.asMap().remove(token);
        return Optional.ofNullable(pendingAuthenticationChallenge);
    }

    @Override
    protected void onStartup() {
        // nothing to do
    }

    @Override
    protected void onShutdown() {
        cache.invalidateAll();
    }

    public record AuthenticatedSubject(
        AuthenticatedUser authenticatedUser,
        ImmutableList<String> authMethods
    ) {
        public AuthenticatedSubject(AuthenticatedUser authenticatedUser, ImmutableList<String> authMethods) {
            this.authenticatedUser = Objects.requireNonNull(authenticatedUser, "authenticatedUser cannot be null");
            this.authMethods = Objects.requireNonNull(authMethods, "authMethods cannot be null");
        }

        /**
         * All four Subject fields must be non-null, so a user with no profile name, username or
         * authentication timestamp makes this throw.
         */
        public Subject getAsSubject() {
            return new Subject(
                authenticatedUser.getProfileName(),
                authenticatedUser.getUsername(),
                authMethods,
                authenticatedUser.getAuthenticationTimestamp().toInstant()
            );
        }
    }

    public record PasswordResetSubject(
        String userName,
        String userSource,
        ImmutableList<String> authMethods
    ) {
        public PasswordResetSubject(
            String userName,
            String userSource,
            ImmutableList<String> authMethods
        ) {
            this.userName = Objects.requireNonNull(userName, "userName cannot be null");
            this.userSource = Objects.requireNonNull(userSource, "userSource cannot be null");
            this.authMethods = Objects.requireNonNull(authMethods, "authMethods cannot be null");
        }
    }

    public static class Entry {

        /**
         * Each reference starts as null and is filled as the flow advances. AtomicReference lets
         * separate requests holding the same Entry set and read values without further locking.
         */
        public final AtomicReference<AuthenticatedSubject> subject = new AtomicReference<>();

        public final AtomicReference<Boolean> rememberMe = new AtomicReference<>();

        public final AtomicReference<PasswordResetSubject> resetSubject = new AtomicReference<>();

        public final OIDCAuthCodeRequest oidcAuthCodeRequest;

        public Entry(OIDCAuthCodeRequest oidcAuthCodeRequest) {
            this.oidcAuthCodeRequest = Objects.requireNonNull(oidcAuthCodeRequest, "oidcAuthCodeRequest cannot be null");
        }

    }

}
