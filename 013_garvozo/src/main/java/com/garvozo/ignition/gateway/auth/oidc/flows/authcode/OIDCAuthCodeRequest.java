/*
 * Models an OpenID Connect authorization request for the code flow and converts it to and from a
 * URI. The private constructor enforces the rules: endpoint, client id and redirect URI must be
 * non-null, scope is normalized to begin with "openid", and a null params multimap becomes empty.
 * Callers reach the constructor through Builder, either fresh or seeded from an existing request,
 * or through fromUri, which parses and checks query parameters. toURI writes the extra params
 * first and then overwrites the fixed parameters, so the typed fields win over same-named entries
 * in params.
 */
package com.garvozo.ignition.gateway.auth.oidc.flows.authcode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * A holder object for the parameters associated with an OpenID Connect Authentication Request.
 * <p>
 * Not all parameters are surfaced as members of this class. Some members have fixed, documented values, which exist
 * only as constants here. Additional parameters that are part of the specifications, but aren't exposed via members
 * of this class may be set via the {@link #params} multimap.
 * <p>
 * Note that this implementation is tailored for use with the Authorization Code Flow.
 */
public class OIDCAuthCodeRequest {
    /**
     * The constructor always puts this scope first and strips it from caller-supplied scopes so it
     * is never repeated.
     */
    private final static String OPENID_SCOPE = "openid";

    private final static String RESPONSE_TYPE_PARAM = "response_type";
    private final static String CODE_RESPONSE_TYPE = "code";
    private final static String CLIENT_ID_PARAM = "client_id";
    private final static String REDIRECT_URI_PARAM = "redirect_uri";
    private final static String STATE_PARAM = "state";
    private final static String SCOPE_PARAM = "scope";
    private final static String NONCE_PARAM = "nonce";
    private final static String PROMPT_PARAM = "prompt";
    private final static String MAX_AGE_PARAM = "max_age";
    private final static String RESPONSE_MODE_PARAM = "response_mode";

    private final URI authorizationEndpoint;
    private final String clientId;
    private final URI redirectUri;
    private final String state;
    private final ImmutableList<String> scope;
    private final String nonce;
    /**
     * Kept exactly as given, with no normalization; null means no prompt parameter is written by
     * toURI, while an empty list writes an empty value.
     */
    private final ImmutableList<String> prompt;
    /**
     * Written as a decimal string with no range check, so zero or negative values pass through
     * unchanged.
     */
    private final Long maxAge;
    private final String responseMode;
    /**
     * Holds extra parameters and, after fromUri, also the standard ones that the typed fields
     * duplicate; a key may hold several values.
     */
    private final ImmutableMultimap<String, String> params;

    private OIDCAuthCodeRequest(URI authorizationEndpoint,
                                String clientId,
                                URI redirectUri,
                                String state,
                                ImmutableList<String> scope,
                                String nonce,
                                ImmutableList<String> prompt,
                                Long maxAge,
                                String responseMode,
                                ImmutableMultimap<String, String> params) {
        // Only these three fields are mandatory; a missing one fails with NullPointerException
        // carrying the given message, which is also how build reports an incomplete Builder.
        this.authorizationEndpoint = Objects.requireNonNull(
            authorizationEndpoint,
            "authorizationEndpoint cannot be null");
        this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
        this.redirectUri = Objects.requireNonNull(redirectUri, "redirectUri cannot be null");
        this.state = state;
        // The given scopes are appended after "openid" as they are, except that any "openid" entry
        // is dropped so it appears only once. For example, ["profile"] and ["openid", "profile"]
        // become ["openid", "profile"], and null becomes ["openid"].
        this.scope = scope == null
            ? ImmutableList.of(OPENID_SCOPE)
            : ImmutableList.<String>builderWithExpectedSize(scope.size() + 1)
                           .add(OPENID_SCOPE)
                           .addAll(scope.stream().filter(s -> !OPENID_SCOPE.equals(s)).iterator())
                           .build();
        this.nonce = nonce;
        this.prompt = prompt;
        this.maxAge = maxAge;
        this.responseMode = responseMode;
        // Replacing null with an empty multimap lets getParam and toURI iterate without null
        // checks.
        this.params = params == null ? ImmutableMultimap.of() : params;
    }

    public URI getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public URI getRedirectUri() {
        return redirectUri;
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    public ImmutableList<String> getScope() {
        return scope;
    }

    public Optional<String> getNonce() {
        return Optional.ofNullable(nonce);
    }

    public Optional<ImmutableList<String>> getPrompt() {
        return Optional.ofNullable(prompt);
    }

    public Optional<Long> getMaxAge() {
        return Optional.ofNullable(maxAge);
    }

    public Optional<String> getResponseMode() {
        return Optional.ofNullable(responseMode);
    }

    /**
     * Get the value of any additional parameter, based on the given name.
     *
     * @param name the name of the parameter to get the value for
     * @return an optional parameter value associated with the given name
     */
    public Optional<String> getParam(String name) {
        // params.get returns an empty collection for an unknown name, so the reduce yields
        // Optional.empty; several values under one name are combined pairwise by
        // Reducers::reduceRight.
        return params.get(name)
                     .stream()
                     .reduce(Reducers::reduceRight);
    }

    public URI toURI() throws URISyntaxException {
        // URIBuilder starts from the endpoint's own query, so parameters already in the endpoint
        // URI are kept unless a setParameter below replaces them.
        var uriBuilder = new URIBuilder(authorizationEndpoint);

        // start with all additional parameters
        for (Map.Entry<String, String> entry : params.entries()) {
            // addParameter appends, so every value of a repeated key in params appears in the URI.
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }

        // explicitly overwrite the values that live in the params map
        uriBuilder.setParameter(RESPONSE_TYPE_PARAM, CODE_RESPONSE_TYPE)
                  .setParameter(CLIENT_ID_PARAM, clientId)
                  .setParameter(REDIRECT_URI_PARAM, redirectUri.toString())
                  .setParameter(SCOPE_PARAM, String.join(" ", scope));

        // Optional fields are written only when present; when absent, a same-named value from
        // params, such as a state copied in by fromUri, is left in place.
        getState().ifPresent(myState -> uriBuilder.setParameter(STATE_PARAM, myState));
        getNonce().ifPresent(myNonce -> uriBuilder.setParameter(NONCE_PARAM, myNonce));
        getPrompt().ifPresent(myPrompt -> uriBuilder.setParameter(PROMPT_PARAM, String.join(" ", myPrompt)));
        getMaxAge().ifPresent(myMaxAge -> uriBuilder.setParameter(MAX_AGE_PARAM, Long.toString(myMaxAge)));
        getResponseMode().ifPresent(myResponseMode -> uriBuilder.setParameter(RESPONSE_MODE_PARAM, myResponseMode));

        // UTF-8 is the charset URIBuilder uses to percent-encode the parameter values.
        return uriBuilder.setCharset(StandardCharsets.UTF_8)
                         .build();
    }

    /**
     * Typed fields are read with getLast, and response_type, client_id and redirect_uri are
     * checked before anything is built; each check failure is an IllegalArgumentException.
     */
    public static OIDCAuthCodeRequest fromUri(URI uri) {
        URLEncodedData parsedArgs = URLEncodedData.parse(uri);

        // The value is checked but not stored, because toURI always writes response_type=code.
        parsedArgs.getLast(RESPONSE_TYPE_PARAM)
                  .filter(responseType -> CODE_RESPONSE_TYPE.equals(responseType))
                  .orElseThrow(() -> new IllegalArgumentException("response_type must be \"code\""));

        String clientId = parsedArgs.getLast(CLIENT_ID_PARAM)
                                    .filter(StringUtils::isNotBlank)
                                    .orElseThrow(() -> new IllegalArgumentException("client_id cannot be blank"));

        String redirectUri = parsedArgs.getLast(REDIRECT_URI_PARAM)
                                       .filter(StringUtils::isNotBlank)
                                       .orElseThrow(() -> new IllegalArgumentException("redirect_uri cannot be blank"));

        String state = parsedArgs.getLast(STATE_PARAM).orElse(null);

        // The scope string is split on runs of whitespace. "openid  profile" gives ["openid",
        // "profile"], but a leading space gives an empty first entry. The constructor drops a
        // parsed "openid" before prepending its own, so it appears in the list once.
        ImmutableList<String> scope = parsedArgs.getLast(SCOPE_PARAM)
                                                .map(scopeString -> scopeString.split("\\s+"))
                                                .map(ImmutableList::copyOf)
                                                .orElse(null);

        String nonce = parsedArgs.getLast(NONCE_PARAM).orElse(null);

        ImmutableList<String> prompt = parsedArgs.getLast(PROMPT_PARAM)
                                                 .map(promptString -> promptString.split("\\s+"))
                                                 .map(ImmutableList::copyOf)
                                                 .orElse(null);

        // A non-numeric or out-of-range max_age makes parseLong throw NumberFormatException, a
        // subclass of IllegalArgumentException, so callers see the same exception type as for
        // other validation failures.
        Long maxAge = parsedArgs.getLast(MAX_AGE_PARAM).map(Long::parseLong).orElse(null);

        String responseMode = parsedArgs.getLast(RESPONSE_MODE_PARAM).orElse(null);

        try {
            return new OIDCAuthCodeRequest(
                new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()),
                clientId,
                new URI(redirectUri),
                state,
                scope,
                nonce,
                prompt,
                maxAge,
                responseMode,
                ImmutableListMultimap.copyOf(parsedArgs.getAll()));
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                "Problem parsing the OIDC auth code request from the given URI",
                e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds the builder with every value of an existing request so single fields can be changed
     * and a new request built.
     */
    public static Builder builder(OIDCAuthCodeRequest oidcAuthCodeRequest) {
        return new Builder(oidcAuthCodeRequest);
    }

    /**
     * Mutable holder with no checks of its own: each setter accepts null, overwrites its field and
     * returns this for chaining, and validation happens only when build calls the constructor.
     */
    public static class Builder {
        private URI authorizationEndpoint;
        private String clientId;
        private URI redirectUri;
        private String state;
        private ImmutableList<String> scope;
        private String nonce;
        private ImmutableList<String> prompt;
        private Long maxAge;
        private String responseMode;
        private ImmutableMultimap<String, String> params;

        private Builder() {
        }

        /**
         * Shares the request's immutable values. The scope copied here already starts with
         * "openid", which build drops before prepending it again.
         */
        private Builder(OIDCAuthCodeRequest oidcAuthCodeRequest) {
            this.authorizationEndpoint = oidcAuthCodeRequest.authorizationEndpoint;
            this.clientId = oidcAuthCodeRequest.clientId;
            this.redirectUri = oidcAuthCodeRequest.redirectUri;
            this.state = oidcAuthCodeRequest.state;
            this.scope = oidcAuthCodeRequest.scope;
            this.nonce = oidcAuthCodeRequest.nonce;
            this.prompt = oidcAuthCodeRequest.prompt;
            this.maxAge = oidcAuthCodeRequest.maxAge;
            this.responseMode = oidcAuthCodeRequest.responseMode;
            this.params = oidcAuthCodeRequest.params;
        }

        public Builder authorizationEndpoint(URI authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(URI redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder scope(ImmutableList<String> scope) {
            this.scope = scope;
            return this;
        }

        public Builder nonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder prompt(ImmutableList<String> prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder maxAge(Long maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        public Builder responseMode(String responseMode) {
            this.responseMode = responseMode;
            return this;
        }

        /**
         * Each call rebuilds an immutable multimap with the new pair added after the existing
         * entries, so two calls with the same key keep both values; a later params call discards
         * everything added here.
         */
        public Builder param(String key, String value) {
            this.params = ImmutableMultimap.<String, String>builder()
                                           .putAll(params == null ? ImmutableMultimap.<String, String>of() : params)
                                           .put(key, value)
                                           .build();
            return this;
        }

        /**
         * Replaces the whole multimap; passing null leaves build with an empty one.
         */
        public Builder params(ImmutableMultimap<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Throws NullPointerException when authorizationEndpoint, clientId or redirectUri was
         * never set.
         */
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
                responseMode,
                params);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIDCAuthCodeRequest that = (OIDCAuthCodeRequest) o;
        // Scope is compared after normalization, so requests built from ["profile"] and ["openid",
        // "profile"] are equal, while a null prompt and an empty prompt list are not.
        return Objects.equals(authorizationEndpoint, that.authorizationEndpoint)
                   && Objects.equals(clientId, that.clientId)
                   && Objects.equals(redirectUri, that.redirectUri)
                   && Objects.equals(state, that.state)
                   && Objects.equals(scope, that.scope)
                   && Objects.equals(nonce, that.nonce)
                   && Objects.equals(prompt, that.prompt)
                   && Objects.equals(maxAge, that.maxAge)
                   && Objects.equals(responseMode, that.responseMode)
                   && Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal requests hash alike.
        return Objects.hash(
            authorizationEndpoint,
            clientId,
            redirectUri,
            state,
            scope,
            nonce,
            prompt,
            maxAge,
            responseMode,
            params);
    }
}
