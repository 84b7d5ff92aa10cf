package com.garvozo.ignition.gateway.secrets;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A {@link SecretConfig} represents the configuration for a secret. This can be embedded ciphertext or a
 * reference to a secret held by a named provider.
 */
public abstract sealed class SecretConfig implements Serializable permits SecretConfig.Embedded, SecretConfig.Referenced {

    public enum Type {
        /**
         * Represents a {@link SecretConfig} where the secret ciphertext is embedded. See {@link SecretConfig.Embedded}
         */
        Embedded,

        /**
         * Represents a {@link SecretConfig} where the secret is referenced by some identifier. See {@link SecretConfig.Referenced}
         */
        Referenced
    }

    @Serial
    private static final long serialVersionUID = -3336833393948243750L;

    /**
     * The schemas are read from resources once, on first use, and then cached. A missing resource
     * surfaces as an IllegalStateException from get().
     */
    private static final Supplier<JsonObject> NULLABLE_JSON_SCHEMA = Suppliers.memoize(() -> doGetJsonSchema(true));
    private static final Supplier<JsonObject> NONNULL_JSON_SCHEMA = Suppliers.memoize(() -> doGetJsonSchema(false));

    public static final String TYPE = "type";
    public static final String DATA = "data";
    public static final String PROVIDER_NAME = "providerName";
    public static final String SECRET_NAME = "secretName";

    /**
     * The {@link SecretConfig.Type} of this secret.
     *
     * @return secret type
     */
    public abstract Type getType();

    /**
     * Tests whether this secret is embedded
     *
     * @return {@code true} if this secret is embedded; otherwise, {@code false}
     */
    public boolean isEmbedded() {
        return false;
    }

    public Embedded getAsEmbedded() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * Tests whether this secret is referenced
     *
     * @return {@code true} if this secret is referenced; otherwise, {@code false}
     */
    public boolean isReferenced() {
        return false;
    }

    public Referenced getAsReferenced() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * Converts this configuration to a {@link JsonElement}. This is a non-standard representation of the configuration,
     * using the keys {@code type} and {@code data}.
     *
     * @return this configuration as an internal JSON representation
     * @see #getJsonSchema(boolean)
     */
    public JsonElement toJsonTree() {
        final Type type = getType();
        final String typeName = type.name();
        // The switch has no default, so adding a Type constant will fail to compile until a case
        // is added here.
        final JsonElement dataElement = switch (type) {
            // getCiphertext returns a deep copy, so adding it to the output tree cannot alias this
            // config's stored state.
            case Embedded -> getAsEmbedded().getCiphertext();
            case Referenced -> {
                final Referenced referenced = getAsReferenced();
                final var jsonObject = new JsonObject();
                jsonObject.addProperty(PROVIDER_NAME, referenced.getProviderName());
                jsonObject.addProperty(SECRET_NAME, referenced.getSecretName());
                yield jsonObject;
            }
        };
        final var jsonObject = new JsonObject();
        jsonObject.addProperty(TYPE, typeName);
        // The output has the shape {"type": "Referenced", "data": {"providerName": ...,
        // "secretName": ...}}; for Embedded, "data" is the ciphertext element itself.
        jsonObject.add(DATA, dataElement);
        return jsonObject;
    }

    private static JsonElement readRequiredProperty(JsonElement jsonElement, String property) {
        return JsonUtilities.read(jsonElement, property)
            .orElseThrow(() -> new JsonParseException("Unable to read required property '%s'".formatted(property)));
    }

    /**
     * Deserializes a {@link SecretConfig} from the <em>internal</em> JSON representation produced by
     * {@link SecretConfig#toJsonTree()}. This is the representation used with {@link SecretConfig.GsonAdapter}.
     *
     * @param jsonElement The internal JSON representation of the configuration
     * @return the configuration represented by the JSON
     * @throws JsonParseException   if a required property cannot be read from the {@code jsonElement}
     */
    public static SecretConfig fromJsonTree(JsonElement jsonElement) {
        final String typeName = readRequiredProperty(jsonElement, TYPE).getAsString();
        // The type name is matched case-sensitively. An unknown name throws
        // IllegalArgumentException, not JsonParseException.
        final Type type = Enum.valueOf(Type.class, typeName);

        final SecretConfig secretConfig;
        // "data" is required for both types, and for Referenced it must also contain both name
        // properties.
        final JsonElement dataElement = readRequiredProperty(jsonElement, DATA);
        secretConfig = switch (type) {
            case Embedded -> embedded(dataElement);
            case Referenced -> {
                final String providerName = readRequiredProperty(dataElement, PROVIDER_NAME).getAsString();
                final String secretName = readRequiredProperty(dataElement, SECRET_NAME).getAsString();
                yield referenced(providerName, secretName);
            }
        };
        return secretConfig;
    }

    /**
     * Represents a {@link SecretConfig} with an embedded secret, held as the JSON representation of its ciphertext.
     */
    public static final class Embedded extends SecretConfig {

        @Serial
        private static final long serialVersionUID = -3240161141274615626L;

        private final JsonElement ciphertext;

        /** @see SecretConfig#embedded(JsonElement) */
        private Embedded(JsonElement ciphertext) {
            // The ciphertext is copied in the constructor and copied again in getCiphertext, so
            // later edits by the caller cannot change this config or its hashCode.
            this.ciphertext = Objects.requireNonNull(ciphertext, "ciphertext cannot be null")
                .deepCopy();
        }

        @Override
        public Type getType() {
            return Type.Embedded;
        }

        @Override
        public boolean isEmbedded() {
            return true;
        }

        @Override
        public Embedded getAsEmbedded() {
            return this;
        }

        public JsonElement getCiphertext() {
            return ciphertext.deepCopy();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Embedded that = (Embedded) o;
            // Equality is structural equality of the JSON tree.
            return Objects.equals(ciphertext, that.ciphertext);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(ciphertext);
        }

        @Override
        public String toString() {
            // This prints the whole ciphertext element into log or debug output.
            return "SecretConfig.Embedded{" +
                "ciphertext=" + ciphertext +
                '}';
        }
    }

    /**
     * Create an embedded {@link SecretConfig}
     *
     * @param ciphertext The JSON representation of the secret ciphertext
     * @return an embedded {@link SecretConfig}
     */
    public static Embedded embedded(JsonElement ciphertext) {
        return new Embedded(ciphertext);
    }

    /**
     * Represents a {@link SecretConfig} with a reference to a secret, identified by a provider name and a secret name.
     */
    public static final class Referenced extends SecretConfig {

        @Serial
        private static final long serialVersionUID = 8546450870206877251L;

        private final String providerName;
        private final String secretName;

        /** @see SecretConfig#referenced(String, String) */
        private Referenced(String providerName, String secretName) {
            this.providerName = Objects.requireNonNull(providerName, "providerName cannot be null");
            this.secretName = Objects.requireNonNull(secretName, "secretName cannot be null");
        }

        @Override
        public Type getType() {
            return Type.Referenced;
        }

        @Override
        public boolean isReferenced() {
            return true;
        }

        @Override
        public Referenced getAsReferenced() {
            return this;
        }

        public String getProviderName() {
            return providerName;
        }

        public String getSecretName() {
            return secretName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Referenced that = (Referenced) o;
            return Objects.equals(providerName, that.providerName) &&
                Objects.equals(secretName, that.secretName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(providerName, secretName);
        }

        @Override
        public String toString() {
            return "SecretConfig.Referenced{" +
                "providerName='" + providerName + '\'' +
                ", secretName='" + secretName + '\'' +
                '}';
        }
    }

    /**
     * Create a referenced {@link SecretConfig}
     *
     * @param providerName The name of the provider holding the secret
     * @param secretName   The name of the secret within that provider
     * @return a referenced {@link SecretConfig}
     */
    public static Referenced referenced(String providerName, String secretName) {
        return new Referenced(providerName, secretName);
    }

    public static class GsonAdapter implements JsonSerializer<SecretConfig>, JsonDeserializer<SecretConfig> {
        @Override
        public SecretConfig deserialize(
            JsonElement jsonElement,
            java.lang.reflect.Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            // Gson may route a JSON null through this adapter unless the adapter is registered as
            // null-safe; that case is not handled here.
            return fromJsonTree(jsonElement);
        }

        @Override
        public JsonElement serialize(
            SecretConfig config,
            java.lang.reflect.Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            return config.toJsonTree();
        }
    }

    private static JsonObject readJsonSchemaResource(String name) {
        // The name is relative, so the resource is resolved in this class's package directory.
        final var url = SecretConfig.class.getResource(name);
        if (url == null) {
            throw new IllegalStateException("Resource not found: " + name);
        }

        // The outer catch also wraps parse errors and a non-object root in IllegalStateException.
        try {
            try (Reader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                return JsonParser.parseReader(reader)
                    .getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load resource: " + name, e);
        }
    }

    private static JsonObject doGetJsonSchema(boolean nullable) {
        final JsonArray schemas;
        if (nullable) {
            // The capacities match the element count: null, embedded and referenced give 3;
            // without null, 2.
            schemas = new JsonArray(3);
            final JsonObject nullSecretConfigSchema = readJsonSchemaResource("null-secret-config.schema.json");
            schemas.add(nullSecretConfigSchema);
        } else {
            schemas = new JsonArray(2);
        }

        final JsonObject embeddedSecretConfigSchema = readJsonSchemaResource("embedded-secret-config.schema.json");
        final JsonObject referencedSecretConfigSchema = readJsonSchemaResource("referenced-secret-config.schema.json");

        schemas.add(embeddedSecretConfigSchema);
        schemas.add(referencedSecretConfigSchema);

        final var schema = new JsonObject();
        // "oneOf" means a value must match exactly one branch, so the branch schemas must not
        // overlap.
        schema.add("oneOf", schemas);
        return schema;
    }

    /**
     * Return the JSON Schema that defines the allowed structures for {@link SecretConfig} or,
     * alternatively, {@code null}.
     *
     * @param nullable If {@code true}, the schema allows this field to be {@code null}
     * @return SecretConfig json schema
     */
    public static JsonObject getJsonSchema(boolean nullable) {
        JsonObject schema = nullable ? NULLABLE_JSON_SCHEMA.get() : NONNULL_JSON_SCHEMA.get();
        // return deep copy so callers don't mutate our copy
        return schema.deepCopy();
    }
}
