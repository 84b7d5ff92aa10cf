/*
 * Describes an API token provider profile as four nullable values and converts it to and from
 * JSON. GsonAdapter reads and writes the values, and getJsonSchema describes the same shape. Both
 * use the shared property-name constants, so renaming one changes the JSON key on both sides.
 * Security levels are always held as an ImmutableSet when present, because every construction goes
 * through the canonical constructor. Schema titles and descriptions come from the resource bundle,
 * under keys built from the property names.
 */
package com.garvozo.ignition.gateway.auth.apitoken;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

/**
 * Extension point config for an api token provider.
 */
public record ApiTokenProfileConfig(
    String type,
    Boolean secureChannelRequired,
    ImmutableCollection<SecurityLevelConfig> securityLevels,
    Long timestamp
) implements ExtensionPointProfileConfig {

    /**
     * JSON keys used by both the adapter and the schema. They also feed the i18n keys, so changing
     * one also changes which bundle entries getJsonSchema looks up.
     */
    public static final String TYPE_PROP = "type";
    public static final String SECURE_CHANNEL_REQUIRED_PROP = "secureChannelRequired";
    public static final String SECURITY_LEVELS_PROP = "securityLevels";
    public static final String TIMESTAMP_PROP = "timestamp";

    public ApiTokenProfileConfig(
        String type,
        Boolean secureChannelRequired,
        ImmutableCollection<SecurityLevelConfig> securityLevels,
        Long timestamp
    ) {
        this.type = type;
        this.secureChannelRequired = secureChannelRequired;
        // Copying into an ImmutableSet drops equal duplicate levels and keeps first-seen order, so
        // three levels with one repeated end up as two. Null stays null rather than becoming an
        // empty set, so an absent list stays distinct from an empty one.
        this.securityLevels = securityLevels == null ? null : ImmutableSet.copyOf(securityLevels);
        this.timestamp = timestamp;
    }

    /**
     * Reads each property only when it is present and not JSON null, otherwise leaving it null,
     * and writes all four keys back with nulls included.
     */
    public static class GsonAdapter
        implements JsonSerializer<ApiTokenProfileConfig>, JsonDeserializer<ApiTokenProfileConfig> {

        @Override
        public ApiTokenProfileConfig deserialize(
            JsonElement element,
            Type type,
            JsonDeserializationContext context
        ) {
            JsonObject obj = element.getAsJsonObject();
            String extensionPtType = obj.has(TYPE_PROP) && !obj.get(TYPE_PROP).isJsonNull() ?
                obj.get(TYPE_PROP).getAsString() :
                null;

            Boolean secureChannelRequired = obj.has(SECURE_CHANNEL_REQUIRED_PROP) && !obj.get(SECURE_CHANNEL_REQUIRED_PROP).isJsonNull() ?
                obj.get(SECURE_CHANNEL_REQUIRED_PROP).getAsBoolean() :
                null;

            JsonArray securityLevelsJsonArray = obj.has(SECURITY_LEVELS_PROP) && !obj.get(SECURITY_LEVELS_PROP).isJsonNull() ?
                obj.getAsJsonArray(SECURITY_LEVELS_PROP) :
                null;

            // securityLevels stays null when the key is missing or null, while an empty array
            // yields an empty set; the two cases stay distinct through a round trip with
            // serialize.
            ImmutableSet<SecurityLevelConfig> securityLevels = null;
            if (securityLevelsJsonArray != null) {
                ImmutableSet.Builder<SecurityLevelConfig> builder = ImmutableSet.builderWithExpectedSize(securityLevelsJsonArray.size());
                for (JsonElement securityLevelJsonElement : securityLevelsJsonArray) {
                    // Each element is handed to the context, so it is decoded by whatever adapter
                    // the same Gson setup has registered for SecurityLevelConfig.
                    SecurityLevelConfig securityLevel = context.deserialize(securityLevelJsonElement, SecurityLevelConfig.class);
                    builder.add(securityLevel);
                }
                securityLevels = builder.build();
            }

            Long timestamp = obj.has(TIMESTAMP_PROP) && !obj.get(TIMESTAMP_PROP).isJsonNull() ?
                obj.get(TIMESTAMP_PROP).getAsLong() :
                null;

            return new ApiTokenProfileConfig(
                extensionPtType,
                secureChannelRequired,
                securityLevels,
                timestamp
            );
        }

        /**
         * Security levels are written in the set's iteration order, each through the context's
         * SecurityLevelConfig serializer, so a read-then-write keeps their order.
         */
        @Override
        public JsonElement serialize(ApiTokenProfileConfig config, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            obj.addProperty(
                TYPE_PROP,
                config.type
            );

            obj.addProperty(
                SECURE_CHANNEL_REQUIRED_PROP,
                config.secureChannelRequired
            );

            // Null security levels are written as JSON null, like the other properties, so a
            // config read from JSON without the securityLevels property can be written back out.
            JsonArray securityLevelsJsonArray = null;
            if (config.securityLevels != null) {
                securityLevelsJsonArray = new JsonArray(config.securityLevels.size());
                for (SecurityLevelConfig securityLevel : config.securityLevels) {
                    JsonElement securityLevelJsonElement = context.serialize(securityLevel, SecurityLevelConfig.class);
                    securityLevelsJsonArray.add(securityLevelJsonElement);
                }
            }
            obj.add(
                SECURITY_LEVELS_PROP,
                securityLevelsJsonArray
            );

            obj.addProperty(
                TIMESTAMP_PROP,
                config.timestamp
            );

            return obj;
        }
    }

    /**
     * Builds a bundle key from the class name, the capitalized property and a suffix. For example,
     * property secureChannelRequired with sub Title gives
     * ApiTokenProfileConfig.SecureChannelRequired.Title. Only the first character is upper-cased,
     * so camel case inside the name is kept.
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(
            String.format(
                "%s.%s.%s",
                ApiTokenProfileConfig.class.getSimpleName(),
                StringUtils.capitalize(property),
                sub
            )
        );
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Describes the JSON that GsonAdapter writes: four properties in record order, each followed
     * by required(). Security level items point by reference to a SecurityLevel schema under
     * components/schemas, so any document embedding this schema needs that entry. Titles and
     * descriptions are looked up from the bundle each time the schema is built.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(TYPE_PROP, typeSchema -> typeSchema
                .type(JsonType.STRING)
                .title(title(TYPE_PROP))
                .description(description(TYPE_PROP))
            )
            .required()
            .property(SECURE_CHANNEL_REQUIRED_PROP, secureChannelRequiredSchema -> secureChannelRequiredSchema
                .type(JsonType.BOOLEAN)
                .title(title(SECURE_CHANNEL_REQUIRED_PROP))
                .description(description(SECURE_CHANNEL_REQUIRED_PROP))
            )
            .required()
            .property(SECURITY_LEVELS_PROP, securityLevelsSchema -> securityLevelsSchema
                .type(JsonType.ARRAY)
                .title(title(SECURITY_LEVELS_PROP))
                .description(description(SECURITY_LEVELS_PROP))
                .items(i -> i.ref("#/components/schemas/SecurityLevel"))
            )
            .required()
            .property(TIMESTAMP_PROP, timestampSchema -> timestampSchema
                .type(JsonType.NUMBER)
                .title(title(TIMESTAMP_PROP))
                .description(description(TIMESTAMP_PROP))
            )
            .required()
            .build();
    }

}
