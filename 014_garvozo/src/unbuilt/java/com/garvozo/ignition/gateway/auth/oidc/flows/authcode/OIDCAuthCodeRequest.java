/*
 * Models an authorization-code request to an authorization endpoint: typed fields for the standard
 * parameters plus a multimap of extra query parameters. fromUri parses a full request URI into an
 * instance, toURI rebuilds the URI, and the Builder assembles a new request or copies an existing
 * one. The constructor always adds openid to the scope, so every instance has a scope containing
 * it. When the URI is built, the typed fields are set after the extra parameters and replace any
 * entry with the same name.
 */
package com.garvozo.ignition.gateway.auth.oidc.flows.authcode;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.client.utils.URIBuilder;

/**
 * Holds all the parameters used in a request from the client to the OIDC provider to receive an auth code.
 */
public class OIDCAuthCodeRequest {
    private static final String OPENID_SCOPE = "openid";
    private static final String RESPONSE_TYPE_PARAM = "response_type";
    private static final String CODE_RESPONSE_TYPE = "code";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String REDIRECT_URI_PARAM = "redirect_uri";
    private static final String STATE_PARAM = "state";
    private static final String SCOPE_PARAM = "scope";
    private static final String NONCE_PARAM = "nonce";
    private static final String PROMPT_PARAM = "prompt";
    private static final String MAX_AGE_PARAM = "max_age";

    /**
     * Request target; fromUri stores it without a query, while toURI starts from it and keeps any
     * query it already has.
     */
    private final URI authorizationEndpoint;
    private final String clientId;
    private final URI redirectUri;
    private final String state;
    private final ImmutableSet<String> scope;
    private final String nonce;
    private final ImmutableSet<String> prompt;
    private final Long maxAge;
    /**
     * Extra parameters in insertion order; fromUri fills this from data.getAll(), so it can also
     * hold the standard parameters, which toURI adds first and then overrides with the typed
     * fields.
     */
    private final ImmutableMultimap<String, String> params;

    private OIDCAuthCodeRequest(
            @Nonnull URI authorizationEndpoint,
            @Nonnull String clientId,
            @Nonnull URI redirectUri,
            @Nullable String state,
            @Nullable ImmutableSet<String> scope,
            @Nullable String nonce,
            @Nullable ImmutableSet<String> prompt,
            @Nullable Long maxAge,
            @Nonnull ImmutableMultimap<String, String> params) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.state = state;
        // openid always comes first and duplicates collapse: a null scope gives {openid}, and
        // {email, openid} gives {openid, email}.
        this.scope = (scope == null)
            ? ImmutableSet.of(OPENID_SCOPE)
            : ImmutableSet.<String>builder()
            .add(OPENID_SCOPE)
            .addAll(scope)
            .build();
        this.nonce = nonce;
        this.prompt = prompt;
        this.maxAge = maxAge;
        this.params = params;
    }

    @Nonnull
    public URI getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    @Nonnull
    public String getClientId() {
        return clientId;
    }

    @Nonnull
    public URI getRedirectUri() {
        return redirectUri;
    }

    @Nonnull
    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Never empty in practice, because the constructor always sets scope to a set containing
     * openid.
     */
    @Nonnull
    @SuppressWarnings("UnstableApiUsage")
    public Optional<ImmutableSet<String>> getScope() {
        return Optional.ofNullable(scope);
    }

    @Nonnull
    public Optional<String> getNonce() {
        return Optional.ofNullable(nonce);
    }

    @Nonnull
    @SuppressWarnings("UnstableApiUsage")
    public Optional<ImmutableSet<String>> getPrompt() {
        return Optional.ofNullable(prompt);
    }

    @Nonnull
    public Optional<Long> getMaxAge() {
        return Optional.ofNullable(maxAge);
    }

    /**
     * Folds all values stored under the name with Reducers.reduceRight; empty when the name has no
     * entries, so a standard parameter is found only if it also sits in params.
     */
    @Nonnull
    public Optional<String> getParam(@Nonnull String name) {
        return params.get(name).stream()
            .reduce(Reducers::reduceRight);
    }

    @Nonnull
    public URI toURI() throws URISyntaxException {
        // URIBuilder keeps any query already on the endpoint, and addParameter appends, so
        // repeated names in params all appear.
        final URIBuilder uriBuilder = new URIBuilder(authorizationEndpoint);

        for (Map.Entry<String, String> entry : params.entries()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }

        // setParameter removes every existing parameter of that name, including ones from params
        // or the endpoint query, so these typed values win; a params entry client_id=a is replaced
        // by the clientId field.
        uriBuilder.setParameter(RESPONSE_TYPE_PARAM, CODE_RESPONSE_TYPE)
            .setParameter(CLIENT_ID_PARAM, clientId)
            .setParameter(REDIRECT_URI_PARAM, redirectUri.toString());

        // Multi-valued fields are space-joined in set order, so scope {openid, email} becomes
        // scope=openid email before URIBuilder encodes it.
        getScope().ifPresent(scope -> uriBuilder.setParameter(
            SCOPE_PARAM,
            String.join(" ", scope.asList())
        ));

        getState().ifPresent(state -> uriBuilder.setParameter(STATE_PARAM, state));
        getNonce().ifPresent(nonce -> uriBuilder.setParameter(NONCE_PARAM, nonce));

        getPrompt().ifPresent(prompt -> uriBuilder.setParameter(
            PROMPT_PARAM,
            String.join(" ", prompt.asList())
        ));

        // maxAge is written as a decimal string, the same form fromUri reads back with
        // Long.parseLong.
        getMaxAge().ifPresent(maxAge -> uriBuilder.setParameter(
            MAX_AGE_PARAM,
            Long.toString(maxAge)
        ));

        // UTF-8 governs how parameter names and values are percent-encoded.
        return uriBuilder
            .setCharset(StandardCharsets.UTF_8)
            .build();
    }

    /**
     * Parses a full request URI. response_type must be exactly code, and client_id and
     * redirect_uri must be non-blank, or ParseFromUriException is thrown; all other fields are
     * optional.
     */
    @Nonnull
    public static OIDCAuthCodeRequest fromUri(@Nonnull URI uri) throws ParseFromUriException {
        URLEncodedData data = URLEncodedData.parse(uri);

        data.getLast(RESPONSE_TYPE_PARAM)
            .filter(responseType -> CODE_RESPONSE_TYPE.equals(responseType))
            .orElseThrow(() -> new ParseFromUriException("response_type must be \"" + CODE_RESPONSE_TYPE + "\""));

        final String clientId = data.getLast(CLIENT_ID_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new ParseFromUriException("client_id cannot be blank"));

        final String redirectUri = data.getLast(REDIRECT_URI_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new ParseFromUriException("redirect_uri cannot be blank"));

        final String state = data.getLast(STATE_PARAM).orElse(null);

        // scope and prompt are split on runs of whitespace into sets, so openid  email yields
        // {openid, email}; the constructor then puts openid first in the scope again.
        final ImmutableSet<String> scope = data.getLast(SCOPE_PARAM)
            .map(s -> s.split("\\s+"))
            .map(ImmutableSet::copyOf)
            .orElse(null);

        final String nonce = data.getLast(NONCE_PARAM).orElse(null);

        final ImmutableSet<String> prompt = data.getLast(PROMPT_PARAM)
            .map(s -> s.split("\\s+"))
            .map(ImmutableSet::copyOf)
            .orElse(null);

        // A non-numeric max_age throws NumberFormatException from Long.parseLong, which is not
        // wrapped in ParseFromUriException.
        final Long maxAge = data.getLast(MAX_AGE_PARAM)
            .map(Long::parseLong)
            .orElse(null);

        // Invalid syntax in the stripped endpoint or in redirect_uri surfaces here and is wrapped
        // in ParseFromUriException.
        try {
            // The endpoint is the given URI without its query
            final URI authorizationEndpoint = new URI(
                uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null,
                uri.getFragment()
            );

            return new OIDCAuthCodeRequest(
                authorizationEndpoint,
                clientId,
                new URI(redirectUri),
                state,
                scope,
                nonce,
                prompt,
                maxAge,
                data.getAll()
            );
        } catch (URISyntaxException e) {
            throw new ParseFromUriException("Problem parsing the OIDC auth code request from the given URI", e);
        }
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public static Builder builder(@Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest) {
        return new Builder(oidcAuthCodeRequest);
    }

    /**
     * build does not check for unset fields; callers must set the endpoint, client id and redirect
     * URI, which the constructor treats as non-null.
     */
    public static class Builder {
        private URI authorizationEndpoint;
        private String clientId;
        private URI redirectUri;
        private String state;
        private ImmutableSet<String> scope;
        private String nonce;
        private ImmutableSet<String> prompt;
        private Long maxAge;
        private ImmutableMultimap<String, String> params;

        private Builder() {}

        @SuppressWarnings("UnstableApiUsage")
        private Builder(@Nonnull OIDCAuthCodeRequest oidcAuthCodeRequest) {
            this.authorizationEndpoint = oidcAuthCodeRequest.authorizationEndpoint;
            this.clientId = oidcAuthCodeRequest.clientId;
            this.redirectUri = oidcAuthCodeRequest.redirectUri;
            this.state = oidcAuthCodeRequest.state;
            this.scope = oidcAuthCodeRequest.scope;
            this.nonce = oidcAuthCodeRequest.nonce;
            this.prompt = oidcAuthCodeRequest.prompt;
            this.maxAge = oidcAuthCodeRequest.maxAge;
            this.params = oidcAuthCodeRequest.params;
        }

        @Nonnull
        public Builder authorizationEndpoint(@Nonnull URI authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        @Nonnull
        public Builder clientId(@Nonnull String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Nonnull
        public Builder redirectUri(@Nonnull URI redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        @Nonnull
        public Builder state(@Nonnull String state) {
            this.state = state;
            return this;
        }

        /**
         * Adds to the current scope instead of replacing it: scope("email") then scope("profile")
         * gives {email, profile}, whereas the ImmutableSet overload replaces outright.
         */
        @Nonnull
        @SuppressWarnings("UnstableApiUsage")
        public Builder scope(@Nonnull String... scope) {
            return scope(ImmutableSet.<String>builder()
                .addAll((this.scope == null) ? ImmutableSet.of() : this.scope)
                .add(scope)
                .build()
            );
        }

        @Nonnull
        @SuppressWarnings("UnstableApiUsage")
        public Builder scope(@Nonnull ImmutableSet<String> scope) {
            this.scope = scope;
            return this;
        }

        @Nonnull
        public Builder nonce(@Nonnull String nonce) {
            this.nonce = nonce;
            return this;
        }

        /**
         * A null array clears prompt; duplicate values in the array collapse into one set entry.
         */
        @Nonnull
        @SuppressWarnings("UnstableApiUsage")
        public Builder prompt(@Nullable String... prompt) {
            return prompt((prompt == null) ? null : ImmutableSet.copyOf(prompt));
        }

        @Nonnull
        @SuppressWarnings("UnstableApiUsage")
        public Builder prompt(@Nullable ImmutableSet<String> prompt) {
            this.prompt = prompt;
            return this;
        }

        @Nonnull
        public Builder maxAge(@Nullable Long maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        /**
         * Rebuilds the immutable multimap on each call, keeping earlier entries and appending this
         * one, so calling param("a", "1") twice leaves two a=1 entries.
         */
        @Nonnull
        public Builder param(@Nonnull String key, @Nonnull String value) {
            params = ImmutableMultimap.<String, String>builder()
                .putAll((params == null) ? ImmutableMultimap.<String, String>of() : this.params)
                .put(key, value)
                .build();
            return this;
        }

        /**
         * Replaces all extra parameters gathered so far through param.
         */
        @Nonnull
        public Builder params(@Nonnull ImmutableMultimap<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * A params that was never set becomes an empty multimap, so toURI and getParam need no
         * null check.
         */
        @Nonnull
        public OIDCAuthCodeRequest build() {
            return new OIDCAuthCodeRequest(
                authorizationEndpoint,
                clientId,
                redirectUri,
                state,
                scope,
                nonce,
                prompt,
                maxAge,
                (params == null) ? ImmutableMultimap.of() : params
            );
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("authorizationEndpoint", authorizationEndpoint)
            .append("clientId", clientId)
            .append("redirectUri", redirectUri)
            .append("state", state)
            .append("scope", scope)
            .append("nonce", nonce)
            .append("prompt", prompt)
            .append("maxAge", maxAge)
            .append("params", params)
            .toString();
    }
}
