/*
 * Models an error response carried as URL query parameters, with a required code and an optional
 * description, error URI and state. fromUri parses such a URI into an instance, toUri encodes one
 * back onto a redirect URI, and the nested Builder and GsonAdapter give other ways in and out.
 * Instances are immutable once built, and each optional field is exposed as an Optional. Every
 * encoding path skips absent fields rather than writing empty values.
 */
package com.garvozo.ignition.gateway.auth.oidc.error;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents an OIDC authentication error response.
 */
public class OIDCError {
    /**
     * Parameter names shared by parsing, URI encoding and toString; the Gson adapter spells the
     * same names as literals, so a rename here must be mirrored there.
     */
    private static final String ERROR_CODE_KEY = "error";
    private static final String ERROR_DESCRIPTION_KEY = "error_description";
    private static final String ERROR_URI_KEY = "error_uri";
    private static final String STATE_KEY = "state";

    private final String code;
    private final String description;
    private final URI uri;
    private final String state;

    /**
     * Private, so instances come only from fromUri, the Builder or the Gson adapter; no checks are
     * made here, so validation of the code happens only in fromUri.
     */
    private OIDCError(@Nonnull String code, @Nullable String description, @Nullable URI uri, @Nullable String state) {
        this.code = code;
        this.description = description;
        this.uri = uri;
        this.state = state;
    }

    @Nonnull
    public String getCode() {
        return code;
    }

    @Nonnull
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @Nonnull
    public Optional<URI> getUri() {
        return Optional.ofNullable(uri);
    }

    @Nonnull
    public Optional<String> getState() {
        return Optional.ofNullable(state);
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
     * Parses the query of a URI into an error. Only the code is mandatory: a missing or blank code
     * throws ParseFromUriException, a blank description becomes absent, and state is kept as
     * given, even if blank.
     */
    @Nonnull
    public static OIDCError fromUri(@Nonnull URI uri) throws ParseFromUriException {
        URLEncodedData data = URLEncodedData.parse(uri);

        final String code = data.getLast(ERROR_CODE_KEY)
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new ParseFromUriException("error code cannot be blank"));

        final String description = data.getLast(ERROR_DESCRIPTION_KEY)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        // An error_uri that is not valid URI syntax is dropped to null instead of failing the
        // parse, so a value containing a space yields an error with no URI.
        final URI errorUri = data.getLast(ERROR_URI_KEY).map(u -> {
            try {
                return new URI(u);
            } catch (URISyntaxException ignored) {
                return null;
            }
        }).orElse(null);

        final String state = data.getLast(STATE_KEY).orElse(null);

        return new OIDCError(code, description, errorUri, state);
    }

    /**
     * Adds the code first, then only the optional fields that are present, so an error holding
     * just a code yields a single error parameter.
     */
    @Nonnull
    private URLEncodedData toUrlEncodedData() {
        URLEncodedData.Builder builder = URLEncodedData.builder();

        builder.addParam(ERROR_CODE_KEY, getCode());

        getDescription().ifPresent(d -> builder.addParam(ERROR_DESCRIPTION_KEY, d));
        getUri().map(URI::toString).ifPresent(u -> builder.addParam(ERROR_URI_KEY, u));
        getState().ifPresent(s -> builder.addParam(STATE_KEY, s));

        return builder.build();
    }

    /**
     * Encodes this error onto the given redirect URI by handing the parameter set to
     * URLEncodedData.toUri; a URISyntaxException from there propagates to the caller.
     */
    @Nonnull
    public URI toUri(URI redirectUri) throws URISyntaxException {
        URLEncodedData urlEncodedData = toUrlEncodedData();
        return urlEncodedData.toUri(redirectUri);
    }

    public static Builder builder(@Nonnull String code) {
        return new Builder(code);
    }

    /**
     * Mutable builder whose code is fixed at creation; the setters may be called in any order, and
     * passing null clears a field.
     */
    public static class Builder {
        private final String code;
        private String description;
        private URI uri;
        private String state;

        private Builder(@Nonnull String code) {
            this.code = code;
        }

        public Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder setUri(@Nullable URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder setState(@Nullable String state) {
            this.state = state;
            return this;
        }

        /**
         * Each call creates a new, independent error from the current values, so one builder can
         * produce several errors.
         */
        public OIDCError build() {
            return new OIDCError(code, description, uri, state);
        }
    }

    /**
     * JSON mapping that uses the same four keys as the URI form.
     */
    @SuppressWarnings("unused")
    public static class GsonAdapter implements JsonDeserializer<OIDCError>, JsonSerializer<OIDCError> {

        @Override
        public OIDCError deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // Only error is read unconditionally; the other fields become null when their key is
            // absent, and an error_uri with bad syntax becomes null, as in fromUri.
            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            final String code = jsonObject.get("error").getAsString();
            final String description = jsonObject.has("error_description") ? jsonObject.get("error_description").getAsString() : null;
            URI uri;
            try {
                uri = jsonObject.has("error_uri") ? new URI(jsonObject.get("error_uri").getAsString()) : null;
            } catch (URISyntaxException ignored) {
                uri = null;
            }
            final String state = jsonObject.has("state") ? jsonObject.get("state").getAsString() : null;


            return new OIDCError(code, description, uri, state);
        }

        @Override
        public JsonElement serialize(OIDCError oidcError, Type type, JsonSerializationContext jsonSerializationContext) {
            // Writes error always and each optional field only when present, so deserializing the
            // output gives back the same field values.
            final JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("error", oidcError.getCode());
            oidcError.getDescription().ifPresent(desc -> jsonObject.addProperty("error_description", desc));
            oidcError.getUri().map(URI::toString).ifPresent(uri -> jsonObject.addProperty("error_uri", uri));
            oidcError.getState().ifPresent(state -> jsonObject.addProperty("state", state));

            return jsonObject;
        }
    }
}
