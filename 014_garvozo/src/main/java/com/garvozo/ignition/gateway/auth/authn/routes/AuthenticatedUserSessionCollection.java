/*
 * Keeps, in each HTTP session, a thread-safe map from a client string to an entry holding a user,
 * the authentication methods used and a timestamp. The collection is stored as a session
 * attribute. The static get only reads an existing session and attribute, while getOrCreate
 * creates whichever of the two is missing. The instance methods read and change the map and wrap
 * each result in an Optional.
 */
package com.garvozo.ignition.gateway.auth.authn.routes;

import com.google.common.collect.ImmutableList;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthenticatedUserSessionCollection {

    private final static String AUTH_USER_SESSIONS = "authenticated-user-sessions";

    // Session entries keyed by client.
    private final ConcurrentMap<String, Entry> map = new ConcurrentHashMap<>();

    public static Optional<AuthenticatedUserSessionCollection> get(HttpServletRequest request) {
        // Passing false returns null instead of creating a session, so a lookup never starts a new
        // session.
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            return Optional.empty();
        }
        Object httpSessionAttribute = httpSession.getAttribute(AUTH_USER_SESSIONS);
        // instanceof is false for null, so both a missing attribute and one of another type give
        // an empty result.
        if (httpSessionAttribute instanceof AuthenticatedUserSessionCollection) {
            AuthenticatedUserSessionCollection collection = (AuthenticatedUserSessionCollection) httpSessionAttribute;
            return Optional.of(collection);
        } else {
            return Optional.empty();
        }
    }

    public static AuthenticatedUserSessionCollection getOrCreate(HttpServletRequest request) {
        // The no-argument getSession creates a session when the request has none, so this always
        // returns a collection bound to a session.
        HttpSession httpSession = request.getSession();
        Object httpSessionAttribute = httpSession.getAttribute(AUTH_USER_SESSIONS);
        if (httpSessionAttribute instanceof AuthenticatedUserSessionCollection) {
            return (AuthenticatedUserSessionCollection) httpSessionAttribute;
        } else {
            AuthenticatedUserSessionCollection collection = new AuthenticatedUserSessionCollection();
            httpSession.setAttribute(AUTH_USER_SESSIONS, collection);
            return collection;
        }
    }

    public Optional<Entry> get(String client) {
        // A null client gives empty instead of reaching ConcurrentHashMap, which rejects null
        // keys, and an unknown client gives empty because map turns the null lookup into empty.
        return Optional.ofNullable(client).map(map::get);
    }

    public Optional<Entry> put(String client, Entry entry) {
        // Unlike get and remove, null is not filtered here, so a null client or entry makes
        // ConcurrentHashMap throw NullPointerException; the result is the entry that was replaced,
        // if any.
        Entry oldValue = map.put(client, entry);
        return Optional.ofNullable(oldValue);
    }

    public Optional<Entry> remove(String client) {
        return Optional.ofNullable(client).map(map::remove);
    }

    /**
     * Fields are final, so an entry is changed only by putting a new one under the same client.
     */
    public static class Entry {

        public final String user;
        public final ImmutableList<String> authMethods;
        public final Instant timestamp;

        public Entry(String user, ImmutableList<String> authMethods, Instant timestamp) {
            this.user = user;
            this.authMethods = authMethods;
            this.timestamp = timestamp;
        }
    }
}
