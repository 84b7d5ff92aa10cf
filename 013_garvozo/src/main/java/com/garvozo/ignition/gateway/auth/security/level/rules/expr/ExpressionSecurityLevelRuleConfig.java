/*
 * Holds the single expression `source` string for an expression rule and maps it to and from JSON
 * through `GsonAdapter`. The type registers this file's adapter with Gson, so `deserialize` runs
 * both when config is validated and when a rule is created. `getJsonSchema` describes the same one
 * property, with its title and description looked up from the resource bundle added in the static
 * initializer.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public record ExpressionSecurityLevelRuleConfig(String source) {

    static {
        // Registers this class's message bundle before `i18n` lookups in `getJsonSchema` resolve
        // keys against it.
        BundleUtil.get().addBundle(ExpressionSecurityLevelRuleConfig.class);
    }

    private static final String SOURCE_PROP = "source";

    public ExpressionSecurityLevelRuleConfig(
        String source
    ) {
        // Rejects a null source, so a decoded config always carries a string, though it may be
        // empty.
        this.source = Objects.requireNonNull(source, "source cannot be null");
    }

    public static class GsonAdapter implements JsonDeserializer<ExpressionSecurityLevelRuleConfig>, JsonSerializer<ExpressionSecurityLevelRuleConfig> {
        @Override
        public ExpressionSecurityLevelRuleConfig deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
        ) {

            // The property name is shared with `serialize` and the schema, so a config written by
            // `serialize` reads back to the same source.
            String source = ConfigUtils.readRequiredProperty(json, SOURCE_PROP, JsonElement::getAsString);

            return new ExpressionSecurityLevelRuleConfig(source);

        }


        @Override
        public JsonElement serialize(
            ExpressionSecurityLevelRuleConfig config,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject jsonObject = new JsonObject();
            // Writes only the source, so serializing and then deserializing yields an equal
            // record.
            jsonObject.addProperty(SOURCE_PROP, config.source());
            return jsonObject;
        }
    }


    private static String i18n(String sub) {
        // Prefixes the key with this class's simple name, so "Source.Title" becomes
        // "ExpressionSecurityLevelRuleConfig.Source.Title".
        return BundleUtil.i18n(String.format("%s.%s", ExpressionSecurityLevelRuleConfig.class.getSimpleName(), sub));
    }


    /**
     * Builds an object schema with one string property, "source", followed by required(); its
     * title and description keys come from capitalizing "source" to "Source".
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)

            .property(SOURCE_PROP, (Consumer<SchemaUtil.Builder>) (sourceSchema -> sourceSchema
                .type(JsonType.STRING)
                .title(i18n("%s.Title".formatted(StringUtils.capitalize(SOURCE_PROP))))
                .description(i18n("%s.Description".formatted(StringUtils.capitalize(SOURCE_PROP))))
            )).required()


            .build();

    }

}
