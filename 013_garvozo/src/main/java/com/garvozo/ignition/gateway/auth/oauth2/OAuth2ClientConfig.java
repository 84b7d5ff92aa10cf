package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * What an {@link OAuth2Client} needs to request access tokens: its client id and optional secret,
 * the authorization server's token endpoint, and how long one token request may take.
 */
public class OAuth2ClientConfig {

    private final String clientId;
    private final SecretConfig clientSecret;
    private final URI tokenUri;
    private final long requestTimeoutMillis;

    private OAuth2ClientConfig(String clientId, SecretConfig clientSecret, URI tokenUri, long requestTimeoutMillis) {
        this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
        // Null marks a public client; it is exposed only through the Optional getter.
        this.clientSecret = clientSecret;
        this.tokenUri = Objects.requireNonNull(tokenUri, "tokenUri cannot be null");
        // Not range-checked: zero or negative means no timeout, as the getter documents.
        this.requestTimeoutMillis = requestTimeoutMillis;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Empty for a public client, which identifies itself by its client id alone.
     */
    public Optional<SecretConfig> getClientSecret() {
        return Optional.ofNullable(clientSecret);
    }

    public URI getTokenUri() {
        return tokenUri;
    }

    /**
     * Zero or less leaves a token request without a timeout of its own.
     */
    public long getRequestTimeoutMillis() {
        return requestTimeoutMillis;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String clientId;
        private SecretConfig clientSecret;
        private URI tokenUri;
        /**
         * Defaults to 0, so a config built without setting a timeout has none.
         */
        private long requestTimeoutMillis;

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(SecretConfig clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setTokenUri(URI tokenUri) {
            this.tokenUri = tokenUri;
            return this;
        }

        public Builder setRequestTimeoutMillis(long requestTimeoutMillis) {
            this.requestTimeoutMillis = requestTimeoutMillis;
            return this;
        }

        /**
         * @throws NullPointerException if the client id or token URI is missing
         */
        public OAuth2ClientConfig build() {
            // Values pass through unchanged; only a null client id or token URI is rejected, and
            // an empty client id is accepted.
            return new OAuth2ClientConfig(clientId, clientSecret, tokenUri, requestTimeoutMillis);
        }
    }
}
