package com.garvozo.ignition.gateway.auth.oidc.error;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An {@link OIDCError} indicates why an OIDC authentication request has failed,
 * as described in the OpenID Connect Core Specification (Authentication Error
 * Response) and the OAuth 2.0 Specification (Implicit Grant Response).
 */
public class OIDCError {

    /**
     * Code is required and never null; the other three fields may be null and are exposed as
     * Optionals.
     */
    private final String code;
    private final String description;
    private final URI uri;
    private final String state;

    private static final String ERROR_CODE_KEY = "error";
    private static final String ERROR_DESCRIPTION_KEY = "error_description";
    private static final String ERROR_URI_KEY = "error_uri";
    private static final String STATE_KEY = "state";

    private OIDCError(String code, String description, URI uri, String state) {
        this.code = Objects.requireNonNull(code, "code cannot be null");
        this.description = description;
        this.uri = uri;
        this.state = state;
    }

    /**
     * Get the error code.
     *
     * @return the code; never null
     */
    public String getCode() {
        return code;
    }

    /**
     * Get the human-readable ASCII description that provides additional
     * information about the error.
     *
     * @return the description, if any
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * Get a URI identifying a human-readable web page with information about
     * the error.
     *
     * @return the URI; if present, guaranteed to be parsable by
     *     {@link URI#URI(String)}
     */
    public Optional<URI> getUri() {
        return Optional.ofNullable(uri);
    }

    /**
     * Get the state value passed in the original authentication request, if any.
     *
     * @return state, if any
     */
    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        OIDCError oidcError = (OIDCError) o;
        return Objects.equals(code, oidcError.code) &&
                Objects.equals(description, oidcError.description) &&
                Objects.equals(uri, oidcError.uri) &&
                Objects.equals(state, oidcError.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, description, uri, state);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append(ERROR_CODE_KEY, code)
                .append(ERROR_DESCRIPTION_KEY, description)
                .append(ERROR_URI_KEY, uri)
                .append(STATE_KEY, state)
                .toString();
    }


    /**
     * Parse an {@link OIDCError} from a URI
     *
     * @param uri the URI
     * @return the error; never null
     * @throws IllegalArgumentException if URI does not contain a valid error
     *     response
     */
    public static OIDCError fromUri(URI uri) {
        // Uses the last value of each parameter, so a repeated "error" key resolves to its final
        // occurrence.
        URLEncodedData data = URLEncodedData.parse(uri);

        // A missing or blank error code makes the whole URI invalid and throws
        // IllegalArgumentException.
        String code = data.getLast(ERROR_CODE_KEY)
                          .filter(StringUtils::isNotBlank)
                          .orElseThrow(() ->
                                  new IllegalArgumentException("error code cannot be blank"));

        // A blank description is treated as absent, so it is dropped rather than kept as
        // whitespace.
        String description = data.getLast(ERROR_DESCRIPTION_KEY)
                                 .filter(StringUtils::isNotBlank)
                                 .orElse(null);
        
        // An unparsable error_uri is dropped instead of failing the parse, keeping the getUri
        // guarantee that any present URI is valid.
        String errorUriStr = data.getLast(ERROR_URI_KEY).orElse(null);
        URI errorUri;
        if (errorUriStr == null) {
            errorUri = null;
        } else {
            try {
                errorUri = new URI(errorUriStr);
            } catch (URISyntaxException e) {
                errorUri = null;
            }
        }

        // State is kept as given, including blank values, so it can be echoed back unchanged.
        String state = data.getLast(STATE_KEY).orElse(null);

        return new OIDCError(code, description, errorUri, state);
    }


    /**
     * Only present fields are written, so absent optional values add no empty parameters.
     */
    private URLEncodedData toUrlEncodedData() {
        URLEncodedData.Builder builder = URLEncodedData.builder();
        
        builder.addParam(ERROR_CODE_KEY, getCode());
        getDescription().ifPresent(d -> builder.addParam(ERROR_DESCRIPTION_KEY, d));
        getUri().map(URI::toString).ifPresent(u -> builder.addParam(ERROR_URI_KEY, u));
        getState().ifPresent(s -> builder.addParam(STATE_KEY, s));

        return builder.build();
    }

    /**
     * Serialize this error to a URI. If a server has reason to suspect that the
     * client received an invalid redirect URI, it is safest to not send a
     * redirect response.
     *
     * @param redirectUri the client-provided redirect_uri
     * @return the URI response
     * @throws URISyntaxException if the client-provided redirect_uri is malformed
     */
    public URI toUri(URI redirectUri) throws URISyntaxException {
        // Appends the error parameters to the client-supplied redirect URI.
        URLEncodedData urlEncodedData = toUrlEncodedData();
        return urlEncodedData.toUri(redirectUri);
    }

    /**
     * Get a builder.
     *
     * @param code required error code; cannot be {@code null}.
     * @return the builder; never null
     */
    public static Builder builder(String code) {
        return new Builder(code);
    }

    /**
     * {@link OIDCError} builder.
     */
    public static class Builder {
        private final String code;
        private String description;
        private URI uri;
        private String state;

        /**
         * Null code fails here rather than at build time.
         */
        private Builder(String code) {
            this.code = Objects.requireNonNull(code, "code cannot be null");
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public OIDCError build() {
            return new OIDCError(code, description, uri, state);
        }
    }

    /**
     * GSON serialization and deserialization adapter for {@link OIDCError}.
     */
    public static class GsonAdapter implements
            JsonDeserializer<OIDCError>,
            JsonSerializer<OIDCError>
    {
        /**
         * The error key must be present; a missing key fails on get(...).getAsString(). Optional
         * keys that are absent become null.
         */
        @Override
        public OIDCError deserialize(JsonElement jsonElement,
                                     Type type,
                                     JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String code = jsonObject.get(ERROR_CODE_KEY).getAsString();
            String description = jsonObject.has(ERROR_DESCRIPTION_KEY) ?
                    jsonObject.get(ERROR_DESCRIPTION_KEY).getAsString() :
                    null;
            
            URI uri;
            try {
                // Like fromUri, an unparsable error_uri becomes null rather than failing
                // deserialization; unlike fromUri, a blank description is kept.
                uri = jsonObject.has(ERROR_URI_KEY) ?
                        new URI(jsonObject.get(ERROR_URI_KEY).getAsString()) :
                        null;
            } catch (URISyntaxException e) {
                uri = null;
            }
            
            String state = jsonObject.has(STATE_KEY) ?
                           jsonObject.get(STATE_KEY).getAsString() :
                           null;

            return new OIDCError(code, description, uri, state);
        }


        /**
         * Absent optional fields are left out of the JSON, which deserialize then reads back as
         * null, so a round trip preserves equality.
         */
        @Override
        public JsonElement serialize(OIDCError oidcError,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ERROR_CODE_KEY, oidcError.getCode());
            oidcError.getDescription().ifPresent(
                    desc -> jsonObject.addProperty(ERROR_DESCRIPTION_KEY, desc));
            oidcError.getUri()
                     .map(URI::toString)
                     .ifPresent(uri -> jsonObject.addProperty(ERROR_URI_KEY, uri));
            oidcError.getState().ifPresent(state -> jsonObject.addProperty(STATE_KEY, state));

            return jsonObject;
        }
    }
}
