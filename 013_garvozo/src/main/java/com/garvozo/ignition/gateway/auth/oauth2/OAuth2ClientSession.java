package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.io.Closeable;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Holds the pending OAuth2 authorization state for a single OAuth2 client, each entry retrievable with some token.
 */
@NullMarked
public final class OAuth2ClientSession implements Closeable {

    /**
     * Each of the three caches drops an entry 5 minutes after its last access, and never later
     * than 30 minutes after it was written, whichever comes first.
     */
    private final Cache<String, PendingOAuth2AuthorizationRequest> pendingAuthorizationRequests = CacheBuilder.newBuilder()
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .expireAfterWrite(30, TimeUnit.MINUTES)
        .build();
    private final Cache<String, PendingOAuth2AuthorizationResponse> pendingAuthorizationResponses = CacheBuilder.newBuilder()
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .expireAfterWrite(30, TimeUnit.MINUTES)
        .build();
    private final Cache<String, PendingOAuth2AuthorizationExchange> pendingAuthorizationExchanges = CacheBuilder.newBuilder()
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .expireAfterWrite(30, TimeUnit.MINUTES)
        .build();
    /**
     * The client name this session was created for.
     */
    private final String name;

    /**
     * Supplied with the {@link #name} of an OAuth2 client which matches a configured client.
     *
     * @param name the name of a configured OAuth2 client.
     */
    OAuth2ClientSession(String name) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
    }

    /**
     * @return The name of the OAuth2 client that this session is for.
     */
    public String getName() {
        return name;
    }

    /**
     * Empties all three caches, so every pending token held by this session stops resolving.
     */
    @Override
    public void close() {
        pendingAuthorizationRequests.invalidateAll();
        pendingAuthorizationResponses.invalidateAll();
        pendingAuthorizationExchanges.invalidateAll();
    }

    /**
     * Wraps the necessary data to initiate an OAuth2 Authorization Code flow.
     */
    public static class PendingOAuth2AuthorizationRequest {

        private final URI redirectUri;
        private final @Nullable OAuth2Scope scope;
        private final @Nullable ListMultimap<String, String> additionalParameters;
        private final long timestamp;

        /**
         * Creates a new {@link PendingOAuth2AuthorizationRequest}.
         *
         * @param redirectUri The URI to send the browser back to once the authorization flow completes.
         * @param timestamp The time when the request was created using {@link System#nanoTime()}.
         */
        public PendingOAuth2AuthorizationRequest(
            URI redirectUri,
            @Nullable OAuth2Scope scope,
            @Nullable LinkedListMultimap<String, String> additionalParameters,
            long timestamp
        ) {
            this.redirectUri = Objects.requireNonNull(redirectUri, "redirectUri cannot be null");
            this.scope = scope;
            // Only a view is wrapped, so changes the caller later makes to the multimap it passed
            // in still show through. A null stays null rather than becoming empty.
            this.additionalParameters = Optional.ofNullable(additionalParameters)
                // just make sure that the structure is unmodifiable
                .map(Multimaps::unmodifiableListMultimap)
                .orElse(null);
            this.timestamp = timestamp;
        }

        /**
         * @return The {@link URI} to send the browser back to once the authorization flow completes.
         */
        public URI getRedirectUri() {
            return redirectUri;
        }

        /**
         * @return The OAuth2 scope to perform the authorization request with.
         */
        public Optional<OAuth2Scope> getScope() {
            return Optional.ofNullable(scope);
        }

        /**
         * @return Additional parameters to be passed in the request.
         */
        public Optional<ListMultimap<String, String>> getAdditionalParameters() {
            return Optional.ofNullable(additionalParameters);
        }

        /**
         * @return The time that this request was constructed, using {@link System#nanoTime()}.
         */
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Places the {@link PendingOAuth2AuthorizationRequest pendingAuthorizationRequest} into this session's collection
     * and returns any old {@link PendingOAuth2AuthorizationRequest} that was in the collection for the supplied
     * {@code token} or {@link Optional#empty()} if no value was present.
     *
     * @param token the token to associate with the supplied {@link PendingOAuth2AuthorizationRequest}.
     * @param pendingAuthorizationRequest the pending authorization request to put into this collection.
     * @return The old value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationRequest> putPendingAuthorizationRequest(
        String token,
        PendingOAuth2AuthorizationRequest pendingAuthorizationRequest
    ) {
        // asMap().put stores the entry and also returns any previous value for the same token.
        // Putting a duplicate token replaces the entry and resets its write expiry.
        @Nullable PendingOAuth2AuthorizationRequest oldPendingAuthorizationRequest = pendingAuthorizationRequests.asMap()
            .put(token, pendingAuthorizationRequest);

        return Optional.ofNullable(oldPendingAuthorizationRequest);
    }

    /**
     * Retrieves a {@link PendingOAuth2AuthorizationRequest} from this {@link OAuth2ClientSession} or {@link Optional#empty()} if there
     * was no value for the supplied {@code token}.
     *
     * @param token the key that identifies a {@link PendingOAuth2AuthorizationRequest}.
     * @return the {@link PendingOAuth2AuthorizationRequest} or {@link Optional#empty()} if there was no
     * {@link PendingOAuth2AuthorizationRequest} for the supplied {@code token}.
     */
    public Optional<PendingOAuth2AuthorizationRequest> getPendingAuthorizationRequest(String token) {
        // getIfPresent leaves the entry in place but counts as an access, so it extends the
        // 5-minute idle expiry, still capped at 30 minutes after the write.
        @Nullable PendingOAuth2AuthorizationRequest pendingOAuth2AuthorizationRequest =
            pendingAuthorizationRequests.getIfPresent(token);
        return Optional.ofNullable(pendingOAuth2AuthorizationRequest);
    }

    /**
     * Removes the {@link PendingOAuth2AuthorizationRequest pendingAuthorizationRequest} in the collection supplied
     * by the {@code token} and returns that value or {@link Optional#empty()} if there is no value.
     *
     * @param token the key associated with the {@link PendingOAuth2AuthorizationRequest pendingAuthorizationRequest}.
     * @return The value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationRequest> removePendingAuthorizationRequest(String token) {
        // Removal is atomic on the cache map, so when two callers race for the same token only one
        // of them gets the value.
        @Nullable PendingOAuth2AuthorizationRequest pendingOAuth2AuthorizationRequest =
            pendingAuthorizationRequests.asMap().remove(token);

        return Optional.ofNullable(pendingOAuth2AuthorizationRequest);
    }

    /**
     * Wraps the data needed to complete an OAuth2 Authorization Code flow once the authorization server responds.
     */
    public record PendingOAuth2AuthorizationResponse(
        // the redirectUri that was originally requested by the client
        URI redirectUri,
        // the request that was sent to the authorization server
        OAuth2AuthorizationRequest authorizationRequest,
        // the timestamp of when the authorization request was created using System.nanoTime()
        long authorizationRequestTimestamp) {
        /**
         * redirectUri and authorizationRequest must be non-null; the timestamp is a raw nanoTime
         * reading.
         */
        public PendingOAuth2AuthorizationResponse {
            Objects.requireNonNull(redirectUri, "redirectUri cannot be null");
            Objects.requireNonNull(authorizationRequest, "authorizationRequest cannot be null");
        }
    }

    /**
     * Places the {@link PendingOAuth2AuthorizationResponse pendingAuthorizationResponse} into this session's collection
     * and returns any old {@link PendingOAuth2AuthorizationResponse} that was in the collection for the supplied
     * {@code token} or {@link Optional#empty()} if no value was present.
     *
     * @param token the token to associate with the supplied {@link PendingOAuth2AuthorizationResponse}.
     * @param pendingAuthorizationResponse the pending authorization response to put into this collection.
     * @return The old value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationResponse> putPendingAuthorizationResponse(
        String token,
        PendingOAuth2AuthorizationResponse pendingAuthorizationResponse
    ) {
        @Nullable PendingOAuth2AuthorizationResponse oldPendingAuthorizationResponse =
            pendingAuthorizationResponses.asMap().put(token, pendingAuthorizationResponse);

        return Optional.ofNullable(oldPendingAuthorizationResponse);
    }

    /**
     * Retrieves a {@link PendingOAuth2AuthorizationResponse} from this {@link OAuth2ClientSession} or
     * {@link Optional#empty()} if there was no value for the supplied {@code token}.
     *
     * @param token the key that identifies a {@link PendingOAuth2AuthorizationResponse}.
     * @return the {@link PendingOAuth2AuthorizationResponse} or {@link Optional#empty()} if there was no
     * {@link PendingOAuth2AuthorizationResponse} for the supplied {@code token}.
     */
    public Optional<PendingOAuth2AuthorizationResponse> getPendingAuthorizationResponse(String token) {
        @Nullable PendingOAuth2AuthorizationResponse pendingAuthorizationResponse =
            pendingAuthorizationResponses.getIfPresent(token);
        return Optional.ofNullable(pendingAuthorizationResponse);
    }

    /**
     * Removes the {@link PendingOAuth2AuthorizationResponse pendingAuthorizationResponse} in the collection supplied
     * by the {@code token} and returns that value or {@link Optional#empty()} if there is no value.
     *
     * @param token the key associated with the {@link PendingOAuth2AuthorizationResponse pendingAuthorizationResponse}.
     * @return The value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationResponse> removePendingAuthorizationResponse(String token) {
        // The callback consumes the entry through this method, which makes each state value
        // single-use.
        @Nullable PendingOAuth2AuthorizationResponse pendingAuthorizationResponse =
            pendingAuthorizationResponses.asMap().remove(token);

        return Optional.ofNullable(pendingAuthorizationResponse);
    }

    /**
     * Wraps an {@link OAuth2AuthorizationExchange}.
     */
    public record PendingOAuth2AuthorizationExchange(OAuth2AuthorizationExchange authorizationExchange) {
        public PendingOAuth2AuthorizationExchange {
            Objects.requireNonNull(authorizationExchange, "authorizationExchange cannot be null");
        }
    }

    /**
     * Places the {@link PendingOAuth2AuthorizationExchange pendingAuthorizationExchange} into this session's collection
     * and returns any old {@link PendingOAuth2AuthorizationExchange} that was in the collection for the supplied
     * {@code token} or {@link Optional#empty()} if no value was present.
     *
     * @param token the token to associate with the supplied {@link PendingOAuth2AuthorizationExchange}.
     * @param pendingAuthorizationExchange the {@link PendingOAuth2AuthorizationExchange} to put into this collection.
     * @return The old value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationExchange> putPendingAuthorizationExchange(
        String token,
        PendingOAuth2AuthorizationExchange pendingAuthorizationExchange
    ) {
        @Nullable PendingOAuth2AuthorizationExchange oldPendingAuthorizationExchange =
            pendingAuthorizationExchanges.asMap().put(token, pendingAuthorizationExchange);

        return Optional.ofNullable(oldPendingAuthorizationExchange);
    }

    /**
     * Retrieves a {@link PendingOAuth2AuthorizationExchange} from this {@link OAuth2ClientSession} or
     * {@link Optional#empty()} if there was no value for the supplied {@code token}.
     *
     * @param token the key that identifies a {@link PendingOAuth2AuthorizationExchange}.
     * @return the {@link PendingOAuth2AuthorizationExchange} or {@link Optional#empty()} if there was no
     * {@link PendingOAuth2AuthorizationExchange} for the supplied {@code token}.
     */
    public Optional<PendingOAuth2AuthorizationExchange> getPendingAuthorizationExchange(String token) {
        @Nullable PendingOAuth2AuthorizationExchange pendingAuthorizationExchange =
            pendingAuthorizationExchanges.getIfPresent(token);
        return Optional.ofNullable(pendingAuthorizationExchange);
    }

    /**
     * Removes the {@link PendingOAuth2AuthorizationExchange pendingAuthorizationExchange} from the collection supplied
     * by the {@code token} and returns that value or {@link Optional#empty()} if there is no value.
     *
     * @param token the key associated with the {@link PendingOAuth2AuthorizationExchange pendingAuthorizationExchange}.
     * @return The value, if one was present.
     */
    public Optional<PendingOAuth2AuthorizationExchange> removePendingAuthorizationExchange(String token) {
        // Atomic removal gives single-use consumption of an exchange token, the same as for
        // requests and responses.
        @Nullable PendingOAuth2AuthorizationExchange pendingAuthorizationExchange =
            pendingAuthorizationExchanges.asMap().remove(token);

        return Optional.ofNullable(pendingAuthorizationExchange);
    }
}
