/*
 * Holds, per HTTP session, OIDC authorization-code requests that have begun but not finished, each
 * filed under a random token. It is stored in the session as an attribute, with the same get and
 * getOrCreate pattern as the authenticated-session collection. add stores an entry and hands back
 * its token, and later requests look up or remove the entry by that token. Entries expire five
 * minutes after being written. Each entry carries an initially empty atomic slot for an
 * authenticated-user entry.
 */
package com.garvozo.ignition.gateway.auth.authn.routes;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PendingAuthenticationChallenges {

    private final static String PENDING_AUTHENTICATION_CHALLENGES = "pending-authentication-challenges";

    /**
     * The expiry counts from the write only, so reading an entry does not extend its life and a
     * token used after five minutes finds nothing.
     */
    private final Cache<String, Entry> cache =
        CacheBuilder
            .newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    public static Optional<PendingAuthenticationChallenges> get(HttpServletRequest request) {
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            return Optional.empty();
        }
        Object httpSessionAttribute = httpSession.getAttribute(PENDING_AUTHENTICATION_CHALLENGES);
        if (httpSessionAttribute instanceof PendingAuthenticationChallenges) {
            PendingAuthenticationChallenges pendingAuthenticationChallenges =
                (PendingAuthenticationChallenges) httpSessionAttribute;
            return Optional.of(pendingAuthenticationChallenges);
        } else {
            return Optional.empty();
        }
    }

    public static PendingAuthenticationChallenges getOrCreate(HttpServletRequest request) {
        HttpSession httpSession = request.getSession();
        Object httpSessionAttribute = httpSession.getAttribute(PENDING_AUTHENTICATION_CHALLENGES);
        if (httpSessionAttribute instanceof PendingAuthenticationChallenges) {
            return (PendingAuthenticationChallenges) httpSessionAttribute;
        } else {
            PendingAuthenticationChallenges collection = new PendingAuthenticationChallenges();
            httpSession.setAttribute(PENDING_AUTHENTICATION_CHALLENGES, collection);
            return collection;
        }
    }

    public Optional<Entry> get(String token) {
        // getIfPresent returns null for an absent or expired token, which map turns into empty,
        // and a null token is empty without touching the cache.
        return Optional.ofNullable(token).map(cache::getIfPresent);
    }

    public String add(Entry pendingAuthenticationChallenge) {
        // Each call makes a fresh random key, and put would overwrite an existing entry if the
        // same key ever came up again.
        String token = AuthUtil.generateRandomBase64String(32);
        cache.put(token, pendingAuthenticationChallenge);
        return token;
    }

    public Optional<Entry> remove(String token) {
        // Removing through the asMap view returns the removed value in one step, so only one
        // caller gets a given entry and a second remove with the same token returns empty.
        Entry pendingAuthenticationChallenge = cache.asMap().remove(token);
        return Optional.ofNullable(pendingAuthenticationChallenge);
    }

    public static class Entry {

        public final OIDCAuthCodeRequest oidcAuthCodeRequest;
        public final AtomicReference<AuthenticatedUserSessionCollection.Entry> authUserEntry;

        public Entry(OIDCAuthCodeRequest oidcAuthCodeRequest) {
            this.oidcAuthCodeRequest = oidcAuthCodeRequest;
            // The slot starts empty and, being atomic, can be set by one thread and read by
            // another.
            this.authUserEntry = new AtomicReference<>();
        }
    }
}
