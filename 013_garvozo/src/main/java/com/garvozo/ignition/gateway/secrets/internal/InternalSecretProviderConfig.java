/*
 * Record holding an immutable map from secret name to InternalSecretConfig, with a Gson adapter
 * that reads and writes that map under a single "secrets" property, and a builder for the matching
 * JSON schema. Deserialization hands each entry's value back to the Gson context, so it depends on
 * an adapter for InternalSecretConfig being registered on the same Gson instance. The schema nests
 * InternalSecretConfig's schema as additionalProperties, so any property name inside "secrets" is
 * accepted as a secret name.
 */
package com.garvozo.ignition.gateway.secrets.internal;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public record InternalSecretProviderConfig(
    ImmutableMap<String, InternalSecretConfig> secrets
) {
    public static final String SECRETS_PROP = "secrets";
    static {
        // Registers this class's bundle at initialization so the i18n lookups in getJsonSchema can
        // find their keys.
        BundleUtil.get().addBundle(InternalSecretProviderConfig.class);
    }

    public InternalSecretProviderConfig {
        // Compact constructor check; a null map fails with NullPointerException, while an empty
        // map is allowed and gives a provider with no secrets.
        Objects.requireNonNull(secrets, "secrets cannot be null");
    }

    public static class GsonAdapter implements JsonSerializer<InternalSecretProviderConfig>, JsonDeserializer<InternalSecretProviderConfig> {
        @Override
        public InternalSecretProviderConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // When readObject yields nothing for "secrets", parsing fails with JsonParseException
            // naming the property.
            JsonObject jsonObject = JsonUtilities.readObject(jsonElement, SECRETS_PROP)
                .orElseThrow(() -> new JsonParseException("Required property '%s' must be a JSON object".formatted(SECRETS_PROP)));

            ImmutableMap.Builder<String, InternalSecretConfig> builder =
                ImmutableMap.builderWithExpectedSize(jsonObject.size());

            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                final String secretName = entry.getKey();
                final JsonElement secretJsonElement = entry.getValue();
                // ImmutableMap.Builder rejects null values, so an entry whose value deserializes
                // to null makes the whole parse fail; duplicate names cannot arise because JSON
                // object keys here are unique.
                final InternalSecretConfig secret = jsonDeserializationContext.deserialize(secretJsonElement, InternalSecretConfig.class);

                builder.put(secretName, secret);
            }

            final ImmutableMap<String, InternalSecretConfig> secrets = builder.build();
            return new InternalSecretProviderConfig(secrets);
        }

        @Override
        public JsonElement serialize(InternalSecretProviderConfig config, Type type, JsonSerializationContext jsonSerializationContext) {
            final ImmutableMap<String, InternalSecretConfig> secrets = config.secrets();
            final JsonObject secretsJsonObject = new JsonObject();
            for (Map.Entry<String, InternalSecretConfig> entry : secrets.entrySet()) {
                final String secretName = entry.getKey();
                final InternalSecretConfig secret = entry.getValue();
                // Each value goes through the Gson context so the same InternalSecretConfig
                // adapter that reads entries also writes them.
                final JsonElement secretJsonElement = jsonSerializationContext.serialize(secret, InternalSecretConfig.class);

                secretsJsonObject.add(secretName, secretJsonElement);
            }

            // Wraps the map so the output has the shape {"secrets": {"name": {...}}}, the same
            // shape deserialize expects.
            final JsonObject jsonObject = new JsonObject();
            jsonObject.add(SECRETS_PROP, secretsJsonObject);

            return jsonObject;
        }
    }

    /**
     * Keys are built from the class name; for example the secrets property title is
     * "InternalSecretProviderConfig.Secrets.Title" and each secret's title is
     * "InternalSecretProviderConfig.Secret.Title".
     */
    public static JsonObject getJsonSchema() {
        final String i18nKeyPrefix = InternalSecretProviderConfig.class.getSimpleName() + ".";
        final String i18nSecretsPropKeyPrefix = i18nKeyPrefix + StringUtils.capitalize(SECRETS_PROP) + ".";
        final String i18nSecretPropKeyPrefix = i18nKeyPrefix + "Secret.";

        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(SECRETS_PROP,
                (Consumer<SchemaUtil.Builder>) secretsSchema -> secretsSchema
                    .type(JsonType.OBJECT)
                    .title(BundleUtil.i18n(i18nSecretsPropKeyPrefix + "Title"))
                    .description(BundleUtil.i18n(i18nSecretsPropKeyPrefix + "Description"))
                    .nonSecret(true)
                    .additionalProperties(secretSchema -> secretSchema
                        .copy(InternalSecretConfig.getJsonSchema())
                        .title(BundleUtil.i18n(i18nSecretPropKeyPrefix + "Title"))
                        .description(BundleUtil.i18n(i18nSecretPropKeyPrefix + "Description"))
                    )
            )
            .required()
            .build();
    }
}
