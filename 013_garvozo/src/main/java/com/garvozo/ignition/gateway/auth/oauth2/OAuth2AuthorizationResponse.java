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
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Represents a response received from an authorization server after an end user's authentication/consent (approved or denied).
 * Can parse directly from a {@link URLEncodedData} using {@link #fromUrlEncodedData(URLEncodedData)}.
 *
 * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2>RFC 6749 Section 4.1.2 - Authorization response</a>
 * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2.1>RFC 6749 Section 4.1.2.1 - Error response</a>
 */
public abstract class OAuth2AuthorizationResponse {
    private static final String STATE = "state";

    private final ListMultimap<String, String> parameters;
    private final String state;

    private OAuth2AuthorizationResponse(LinkedListMultimap<String, String> parameters) {
        // The unmodifiable view wraps the caller's multimap and does not copy it. The factory
        // methods build a fresh multimap for each instance and never hand it out, so nothing else
        // can change it.
        this.parameters = Multimaps.unmodifiableListMultimap(parameters);
        // When "state" is repeated, Reducers::reduceLeft decides which value is kept. An absent
        // "state" leaves null, which getState reports as empty.
        state = this.parameters.get(STATE).stream()
            .reduce(Reducers::reduceLeft)
            .orElse(null);
    }



    /**
     * Return all of the parameters in this response
     *
     * @return param name to values multimap
     */
    public ListMultimap<String, String> getParameters() {
        return parameters;
    }

    /**
     * The state value provided by the client, or empty if not present in the response.
     *
     * @return [{@code state} param value | empty]
     */
    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Returns {@code true} if this is a {@link Success} response
     *
     * @return {@code true}: is a successful response | else: otherwise return {@code false}
     */
    public boolean isSuccess() { return false; }

    /**
     * Returns {@code true} if this is an {@link Error} response
     *
     * @return {@code true}: is an error response | else: otherwise return {@code false}
     */
    public boolean isError() { return false; }

    /**
     * Safely cast this response to a {@link Success}, otherwise throw an exception.
     *
     * @return this response cast to a successful response
     * @throws UnsupportedOperationException: is not a successful response
     */
    public Success getAsSuccess() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * Safely cast this response to an {@link Error}, otherwise throw an exception.
     *
     * @return this response cast to an error response
     * @throws UnsupportedOperationException: if the response is not an error response
     */
    public Error getAsError() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * Convert this response to URL encoded data that can be encoded in an URI or used as an HTTP response body with
     * {@code 'application/x-www-form-urlencoded'} content-type
     *
     * @return this response as url encoded data
     */
    public URLEncodedData toUrlEncodedData() {
        URLEncodedData.Builder urlEncodedDataBuilder = URLEncodedData.builder();
        // Values are added in multimap order, so repeated keys and the order they were received in
        // carry over into the encoded output.
        getParameters().forEach(urlEncodedDataBuilder::addParam);
        return urlEncodedDataBuilder.build();
    }

    /**
     * Parse an {@link OAuth2AuthorizationResponse} directly from {@link URLEncodedData}.
     *
     * @param urlEncodedData URL encoded data to be parsed
     * @return parsed authorization response as either a {@link Success} or {@link Error}.
     * @throws IllegalArgumentException If the provided parameters and multiple-values do not represent a valid
     * {@link Success} or {@link Error} response
     * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2>RFC 6749 Section 4.1.2 - Authorization response</a>
     * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2.1>RFC 6749 Section 4.1.2.1 - Error response</a>
     */
    public static OAuth2AuthorizationResponse fromUrlEncodedData(URLEncodedData urlEncodedData) {
        // The copy is taken in the source's iteration order, and all parameters are kept,
        // including unknown ones and repeated values, so that toUrlEncodedData can write back
        // everything that was received.
        LinkedListMultimap<String, String> parameters = LinkedListMultimap.create(urlEncodedData.getAll());

        // Success is tried first, so a response that has both "code" and "error" parses as a
        // Success. If the two attempts are reordered, such input becomes an Error instead.
        try {
            return new Success(parameters);
        } catch (Exception ex) {
            try {
                return new Error(parameters);
            } catch (Exception errorEx) {
                // Both causes are attached as suppressed exceptions, so a caller can see why each
                // form was rejected. In practice this is usually a missing "code" and a missing
                // "error".
                IllegalArgumentException iae = new IllegalArgumentException(
                    String.format("Unable to parse authorization response from URLEncodedData %s", urlEncodedData));
                iae.addSuppressed(ex);
                iae.addSuppressed(errorEx);
                throw iae;
            }
        }
    }

    /**
     * An authorization code grant response, carrying the authorization code issued by the authorization server.
     *
     * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2>RFC 6749 Section 4.1.2 - Authorization response</a>
     */
    public static class Success extends OAuth2AuthorizationResponse {
        private static final String CODE = "code";

        private final String code;

        private Success(LinkedListMultimap<String, String> parameters) {
            super(parameters);

            // A "code" parameter is required, and its absence throws IllegalArgumentException.
            // fromUrlEncodedData relies on that exception to fall through to Error. An
            // empty-string value is still accepted.
            code = parameters.get(CODE).stream()
                .reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", CODE)));
        }

        /**
         * The authorization code generated by the authorization server
         *
         * @return the authorization code
         */
        public String getCode() {
            return code;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public Success getAsSuccess() {
            return this;
        }

        /**
         * Construct a new {@link Success} response from the provided state (optional) and code.
         *
         * @param state the state value (optional)
         * @param code the code value to use
         * @return a new success response with the given state and code values
         */
        public static Success of(String state, String code) {
            LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();
            Optional.ofNullable(state)
                .ifPresent(s -> parameters.put(OAuth2AuthorizationResponse.STATE, s));
            // A null code is still put into the multimap here. The constructor then decides the
            // outcome: if reduce meets a null element it throws NullPointerException, not
            // IllegalArgumentException.
            parameters.put(CODE, code);

            return new Success(parameters);
        }
    }

    /**
     * An error response, indicating that the authorization request has failed in some way (for example, that the end
     * user denied the authorization request).
     *
     * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2.1>RFC 6749 Section 4.1.2.1 - Error response</a>
     */
    public static class Error extends OAuth2AuthorizationResponse {
        private static final String ERROR_CODE = "error";
        private static final String ERROR_DESCRIPTION = "error_description";
        private static final String ERROR_URI = "error_uri";

        private final String code;
        private final String description;
        private final URI uri;

        private Error(LinkedListMultimap<String, String> parameters) {
            super(parameters);

            // A missing "error" parameter throws, and this is the only thing that makes an Error
            // construction fail.
            code = parameters.get(ERROR_CODE).stream()
                .reduce(Reducers::reduceLeft)
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("Missing required '%s' param", ERROR_CODE)));

            description = parameters.get(ERROR_DESCRIPTION).stream()
                .reduce(Reducers::reduceLeft)
                .orElse(null);

            // An "error_uri" that does not parse is dropped and only logged at debug level. It
            // does not fail the response, so getUri can be empty while the raw value is still in
            // getParameters.
            uri = parameters.get(ERROR_URI).stream()
                .reduce(Reducers::reduceLeft)
                .flatMap(this::parseUriSafe)
                .orElse(null);
        }

        /**
         * This returns empty only on URISyntaxException. Any other exception from the URI
         * constructor propagates out of the Error constructor.
         */
        private Optional<URI> parseUriSafe(String uriString) {
            URI uri;
            try {
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                LoggerEx.newBuilder()
                    .build(getClass())
                    .debugf("Unable to parse URI '%s'", uriString);
                return Optional.empty();
            }

            return Optional.of(uri);
        }

        /**
         * The error code value of this response, as returned by the authorization server (for example
         * {@code invalid_request} or {@code access_denied}).
         *
         * @return the error code
         * @see <a href="https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2.1">RFC 6749 Section 4.1.2.1 - Error response</a>
         */
        public String getCode() {
            return code;
        }

        /**
         * An optional human-readable ASCII provided for reference of error message
         *
         * @return the error description, when provided
         */
        public Optional<String> getDescription() {
            return Optional.ofNullable(description);
        }

        /**
         * An optional URI pointing to a resource to provide additional information about the error
         *
         * @return the URI, when provided and parseable
         */
        public Optional<URI> getUri() {
            return Optional.ofNullable(uri);
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public Error getAsError() {
            return this;
        }

        /**
         * Construct a new {@link Error} response from the provided state (optional), code, description (optional), and
         * URI (optional) values.
         *
         * @param state the state value (optional)
         * @param code the error code value to use
         * @param description the error description value (optional)
         * @param uri the URI value (optional)
         * @return a new error response with the given values
         * @see <a href=https://www.rfc-editor.org/rfc/rfc6749#section-4.1.2.1>RFC 6749 Section 4.1.2.1 - Error response</a>
         */
        public static Error of(String state, String code, String description, URI uri) {
            LinkedListMultimap<String, String> parameters = LinkedListMultimap.create();
            // Optional fields are left out entirely rather than stored as null, so that on parse
            // back they read as absent.
            Optional.ofNullable(state).ifPresent(s -> parameters.put(STATE, s));
            parameters.put(ERROR_CODE, code);
            Optional.ofNullable(description).ifPresent(d -> parameters.put(ERROR_DESCRIPTION, d));
            // The URI is stored in its toString form. The constructor then parses it again, so
            // getUri returns a URI equal to the one given.
            Optional.ofNullable(uri)
                .map(URI::toString)
                .ifPresent(u -> parameters.put(ERROR_URI, u));

            return new Error(parameters);
        }
    }

    /**
     * Gson stores the response as a single JSON string holding its URL-encoded form. For example,
     * a Success with state "s" and code "c" is written as a string carrying the state=s and code=c
     * pairs.
     */
    public static class GsonAdapter implements JsonSerializer<OAuth2AuthorizationResponse>,
                                               JsonDeserializer<OAuth2AuthorizationResponse> {

        @Override
        public OAuth2AuthorizationResponse deserialize(JsonElement jsonElement,
                                                       Type jsonType,
                                                       JsonDeserializationContext jsonDeserializationContext) {
            // This expects a JSON primitive string, as written by serialize. Other JSON shapes
            // fail in getAsString. Input that is neither a Success nor an Error raises
            // IllegalArgumentException from fromUrlEncodedData.
            String jsonString = jsonElement.getAsString();
            URLEncodedData urlEncodedData = URLEncodedData.parse(jsonString);
            return OAuth2AuthorizationResponse.fromUrlEncodedData(urlEncodedData);
        }

        @Override
        public JsonElement serialize(OAuth2AuthorizationResponse authorizationResponse,
                                     Type jsonType,
                                     JsonSerializationContext jsonSerializationContext) {
            URLEncodedData urlEncodedData = authorizationResponse.toUrlEncodedData();
            String urlString = urlEncodedData.toString();
            return new JsonPrimitive(urlString);
        }
    }
}
