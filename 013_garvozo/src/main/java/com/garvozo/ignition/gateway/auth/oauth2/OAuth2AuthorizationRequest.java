package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Value object for an OAuth 2 authorization request. Only a few authorization request parameters are exposed,
 * the rest of the authorization request parameters are provided through the {@link #parameters} property. This is
 * a dynamic property since it can contain provider-specific parameters.
 */
public class OAuth2AuthorizationRequest {

    private static final String PARAM_RESPONSE_TYPE = "response_type";
    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_REDIRECT_URI = "redirect_uri";
    private static final String PARAM_SCOPE = "scope";
    private static final String PARAM_STATE = "state";
    private static final String PARAM_RESPONSE_MODE = "response_mode";

    /**
     * List of all the parameters for this authorization request.
     * <p>
     * Note: If built using {@link #builder()}, the {@code response_type}, {@code client_id}, {@code redirect_uri},
     * {@code scope}, {@code state} and {@code response_mode} parameters are set, followed by any additional parameters.
     */
    private final ListMultimap<String, String> parameters;

    // Cached parameter values
    private final String responseType;
    private final String clientId;
    private final URI redirectUri;
    private final OAuth2Scope scope;
    private final String state;
    private final OAuth2AuthorizationResponseMode responseMode;


    /**
     * Creates a new immutable authorization request given the specified parameters.
     *
     * @param parameters list of parameters for this authorization request
     */
    private OAuth2AuthorizationRequest(LinkedListMultimap<String, String> parameters) {

        // This is a read-only view over the given multimap, not a copy; it stays immutable only
        // because no caller keeps a reference to the backing map.
        this.parameters = Multimaps.unmodifiableListMultimap(parameters);

        // Cache standard parameters with specialized value objects
        this.responseType = parameters.get(PARAM_RESPONSE_TYPE).stream()
            .reduce(Reducers::reduceLeft)
            .orElseThrow(() -> new IllegalArgumentException(String.format("Missing required '%s' param", PARAM_RESPONSE_TYPE)));
        this.clientId = parameters.get(PARAM_CLIENT_ID).stream()
            .reduce(Reducers::reduceLeft)
            .orElseThrow(() -> new IllegalArgumentException(String.format("Missing required '%s' param", PARAM_CLIENT_ID)));
        // URI.create throws IllegalArgumentException for a malformed redirect_uri, so such a
        // request cannot be built or parsed.
        this.redirectUri = parameters.get(PARAM_REDIRECT_URI).stream()
            .reduce(Reducers::reduceLeft)
            .map(URI::create)
            .orElse(null);
        this.scope = parameters.get(PARAM_SCOPE).stream()
            .reduce(Reducers::reduceLeft)
            .map(OAuth2Scope::fromSpaceDelimitedString)
            .orElse(null);
        this.state = parameters.get(PARAM_STATE).stream()
            .reduce(Reducers::reduceLeft)
            .orElse(null);
        this.responseMode = parameters.get(PARAM_RESPONSE_MODE).stream()
            .reduce(Reducers::reduceLeft)
            .map(OAuth2AuthorizationResponseMode::fromValue)
            .orElse(null);

    }


    /**
     * Returns the list of parameters.
     *
     * @return returns the list of parameters for this authorization request
     */
    public ListMultimap<String, String> getParameters() {
        return parameters;
    }


    /**
     * Returns the desired authorization flow.
     *
     * @return the desired authorization flow
     */
    public String getResponseType() {
        return responseType;
    }


    /**
     * Returns the client identifier.
     *
     * @return the client identifier
     */
    public String getClientId() {
        return clientId;
    }


    /**
     * Returns the {@literal redirect_uri} if it exists.
     *
     * @return optional {@literal redirect_uri}
     */
    public Optional<URI> getRedirectUri() {
        return Optional.ofNullable(redirectUri);
    }


    /**
     * Returns the permissions scopes if they exist.
     *
     * @return optional OAuth 2.0 scopes
     */
    public Optional<OAuth2Scope> getScope() {
        return Optional.ofNullable(scope);
    }


    /**
     * Returns the {@literal state} if it exists.
     *
     * @return optional {@literal state}
     */
    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }


    /**
     * Returns the {@literal responseMode} for the authorization server if it exists.
     *
     * @return optional {@literal responseMode}
     */
    public Optional<OAuth2AuthorizationResponseMode> getResponseMode() {
        return Optional.ofNullable(responseMode);
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        OAuth2AuthorizationRequest that = (OAuth2AuthorizationRequest) o;

        // Equality uses only the ordered parameters; the cached fields are derived from them.
        // Because parameter order counts, the same parameters in a different order are not equal.
        return Objects.equals(this.getParameters(), that.getParameters());

    }


    @Override
    public int hashCode() {
        return Objects.hash(getParameters());
    }


    /**
     * Converts this authorization request to URL encoded data that can be included in an HTTP request.
     *
     * @return URL encoded data that can be used in an HTTP request
     */
    public URLEncodedData toUrlEncodedData() {

        URLEncodedData.Builder urlEncodedDataBuilder = URLEncodedData.builder();

        // Add each individual param (with all the corresponding values) to the URL encoded data
        getParameters().forEach(urlEncodedDataBuilder::addParam);

        return urlEncodedDataBuilder.build();

    }


    public static OAuth2AuthorizationRequest fromUrlEncodedData(URLEncodedData urlEncodedData) {

        // Values keep the order given by urlEncodedData.getAll, so parsing what toUrlEncodedData
        // produced gives an equal request.
        LinkedListMultimap<String, String> parameters = LinkedListMultimap.create(urlEncodedData.getAll());

        return new OAuth2AuthorizationRequest(parameters);

    }


    public static class Builder {

        private String responseType;
        private String clientId;
        private URI redirectUri;
        private OAuth2Scope scope;
        private String state;
        private OAuth2AuthorizationResponseMode responseMode;
        private ListMultimap<String, String> additionalParameters;

        private Builder() {

        }


        public Builder setResponseType(String responseType) {
            this.responseType = responseType;
            return this;
        }


        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }


        public Builder setRedirectUri(URI redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }


        public Builder setScope(OAuth2Scope scope) {
            this.scope = scope;
            return this;
        }


        public Builder setState(String state) {
            this.state = state;
            return this;
        }


        public Builder setResponseMode(OAuth2AuthorizationResponseMode responseMode) {
            this.responseMode = responseMode;
            return this;
        }


        public Builder setAdditionalParameters(ListMultimap<String, String> additionalParameters) {
            this.additionalParameters = additionalParameters;
            return this;
        }


        public OAuth2AuthorizationRequest build() {

            // Add standard fields
            LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();
            // These are put even when null, so an unset responseType or clientId stores a null
            // value. The constructor's reduce then throws NullPointerException rather than the
            // "Missing required" IllegalArgumentException.
            parameters.put(PARAM_RESPONSE_TYPE, responseType);
            parameters.put(PARAM_CLIENT_ID, clientId);
            Optional.ofNullable(redirectUri)
                .map(URI::toString)
                .ifPresent(myRedirectUri -> parameters.put(PARAM_REDIRECT_URI, myRedirectUri));
            Optional.ofNullable(scope)
                .map(OAuth2Scope::toSpaceDelimitedString)
                .ifPresent(scopeParam -> parameters.put(PARAM_SCOPE, scopeParam));
            Optional.ofNullable(state)
                .ifPresent(myState -> parameters.put(PARAM_STATE, myState));
            Optional.ofNullable(responseMode)
                .ifPresent(myResponseMode -> parameters.put(PARAM_RESPONSE_MODE, myResponseMode.getValue()));

            // Append additional parameters after the standard fields
            Optional.ofNullable(additionalParameters).ifPresent(parameters::putAll);

            return new OAuth2AuthorizationRequest(parameters);

        }

    }


    public static Builder builder() {
        return new Builder();
    }


    /**
     * Well-known OAuth 2 response types.
     */
    public enum WellKnownResponseType {

        code,
        token

    }


    public static class GsonAdapter implements JsonSerializer<OAuth2AuthorizationRequest>, JsonDeserializer<OAuth2AuthorizationRequest> {

        @Override
        public OAuth2AuthorizationRequest deserialize(JsonElement jsonElement,
                                                      Type type,
                                                      JsonDeserializationContext jsonDeserializationContext) {

            // The request is stored as one URL-encoded string, keeping parameter order and
            // repeated keys that a JSON object could not hold.
            String encoded = jsonElement.getAsString();
            URLEncodedData urlEncodedData = URLEncodedData.parse(encoded);

            return OAuth2AuthorizationRequest.fromUrlEncodedData(urlEncodedData);

        }


        @Override
        public JsonElement serialize(OAuth2AuthorizationRequest authorizationRequest,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {

            URLEncodedData urlEncodedData = authorizationRequest.toUrlEncodedData();
            String encoded = urlEncodedData.toString();
            return new JsonPrimitive(encoded);

        }

    }

}
