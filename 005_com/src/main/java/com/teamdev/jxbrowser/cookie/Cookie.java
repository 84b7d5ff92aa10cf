package com.teamdev.jxbrowser.cookie;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.internal.string.StringPreconditions;
import com.teamdev.jxbrowser.time.Timestamp;

import java.util.Optional;

/**
 * A browser cookie.
 */
public interface Cookie {

    /**
     * Creates a new {@link Builder} for constructing a cookie.
     *
     * @param domain The cookie domain
     */
    static Builder newBuilder(String domain) {
        // A domain that is null, empty or only whitespace is rejected here, so every built cookie
        // carries a non-blank domain; the other string fields may still be empty.
        StringPreconditions.checkNotNullEmptyOrBlank(domain);
        return new Builder(domain);
    }

    /**
     * Returns the name of the cookie.
     */
    default String name() {
        // Every accessor downcasts to the protobuf message class, so a Cookie implemented anywhere
        // else fails here instead of returning a value.
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getName();
    }

    /**
     * Returns the value of the cookie.
     */
    default String value() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getValue();
    }

    /**
     * Returns the domain of the cookie.
     */
    default String domain() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getDomain();
    }

    /**
     * Returns the path of the cookie.
     */
    default String path() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getPath();
    }

    /**
     * Returns {@code true} if the cookie is secure.
     */
    default boolean isSecure() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getSecure();
    }

    /**
     * Returns {@code true} if the cookie is HTTP-only.
     */
    default boolean isHttpOnly() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getHttpOnly();
    }

    /**
     * Returns the creation time of the cookie.
     */
    default Timestamp creationTime() {
        return com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this).getCreationTime();
    }

    /**
     * Returns the expiration time of the cookie.
     *
     * <p>If the cookie has no expiration time, returns {@link Timestamp#NONE}.
     */
    default Timestamp expirationTime() {
        // The expiration field has presence tracking; without the check an unset time would read
        // as a default Timestamp message instead of the NONE sentinel.
        var rawCookie = com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this);
        if (rawCookie.hasExpirationTime()) {
            return rawCookie.getExpirationTime();
        }
        return Timestamp.NONE;
    }

    /**
     * Returns the SameSite attribute of the cookie.
     */
    default SameSite sameSite() {
        var rawCookie = com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this);
        return rawCookie.getSameSite().toPublic();
    }

    /**
     * Returns the partition key of this cookie.
     * Returns {@link Optional#empty()} if the cookie is not partitioned.
     */
    default Optional<PartitionKey> partitionKey() {
        // An unset partition key maps to an empty Optional, never to a default PartitionKey with
        // an empty site.
        var rawCookie = com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.cast(this);
        if (rawCookie.hasPartitionKey()) {
            return Optional.of(rawCookie.getPartitionKey());
        }
        return Optional.empty();
    }

    /**
     * A builder for constructing a {@link Cookie}.
     */
    final class Builder {

        private final com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.Builder builder =
                com.teamdev.jxbrowser.cookie.internal.rpc.Cookie.newBuilder();

        /**
         * Defaults are applied before any setter runs, so a caller's creationTime or sameSite call
         * overrides them; name, value and path stay empty unless set.
         */
        private Builder(String domain) {
            builder.setDomain(domain);
            // Creation time defaults to the wall clock at builder construction, not at build(), so
            // a long-lived builder keeps an older time.
            creationTime(Timestamp.fromMillis(System.currentTimeMillis()));
            sameSite(SameSite.LAX_MODE);
        }

        /**
         * Sets the name of the cookie.
         */
        public Builder name(String name) {
            Preconditions.checkNotNull(name);
            builder.setName(name);
            return this;
        }

        /**
         * Sets the value of the cookie.
         */
        public Builder value(String value) {
            Preconditions.checkNotNull(value);
            builder.setValue(value);
            return this;
        }

        /**
         * Sets the path of the cookie.
         */
        public Builder path(String path) {
            Preconditions.checkNotNull(path);
            builder.setPath(path);
            return this;
        }

        /**
         * Sets whether the cookie is secure.
         */
        public Builder secure(boolean secure) {
            builder.setSecure(secure);
            return this;
        }

        /**
         * Sets whether the cookie is HTTP-only.
         */
        public Builder httpOnly(boolean httpOnly) {
            builder.setHttpOnly(httpOnly);
            return this;
        }

        /**
         * Sets the creation time of the cookie.
         */
        public Builder creationTime(Timestamp creationTime) {
            Preconditions.checkNotNull(creationTime);
            // The cast assumes the public Timestamp is the internal protobuf type; any other
            // implementation throws ClassCastException.
            builder.setCreationTime((com.teamdev.jxbrowser.time.internal.rpc.Timestamp) creationTime);
            return this;
        }

        /**
         * Sets the expiration time of the cookie.
         */
        public Builder expirationTime(Timestamp expirationTime) {
            Preconditions.checkNotNull(expirationTime);
            // Once set there is no way in this builder to clear the expiration time, so a cookie
            // built with it always reports hasExpirationTime.
            builder.setExpirationTime((com.teamdev.jxbrowser.time.internal.rpc.Timestamp) expirationTime);
            return this;
        }

        /**
         * Sets the SameSite attribute for the cookie.
         */
        public Builder sameSite(SameSite sameSite) {
            Preconditions.checkNotNull(sameSite);
            // The public enum is translated to the wire enum; reading it back uses toPublic, so
            // both mappings must stay in step.
            builder.setSameSite(com.teamdev.jxbrowser.cookie.internal.rpc.SameSite.fromPublic(sameSite));
            return this;
        }

        /**
         * Creates a new instance of {@link Cookie} with the specified properties.
         */
        public Cookie build() {
            // Returns the protobuf message itself, which implements Cookie; the builder can be
            // reused and later builds reflect further changes.
            return builder.build();
        }
    }
}
