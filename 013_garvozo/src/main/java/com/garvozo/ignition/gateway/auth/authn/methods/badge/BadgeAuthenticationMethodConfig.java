/*
 * Record of the badge method's single setting, whether a secret is required, together with its
 * JSON schema and a Gson adapter. The schema declares secretRequired as a required, non-secret
 * boolean, with localized text from a bundle registered when the class loads. The adapter reads
 * that property as required and writes it back as a one-property object, so serializing and then
 * deserializing returns the same value.
 */
package com.garvozo.ignition.gateway.auth.authn.methods.badge;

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

import org.apache.commons.lang3.StringUtils;

public record BadgeAuthenticationMethodConfig(boolean secretRequired) {

    private static final String TITLE = "Title";
    private static final String DESCRIPTION = "Description";
    private static final String SECRET_REQUIRED = "secretRequired";

    /*
     * Schema
     */

    static {
        // Runs once when the record class initializes, before any of the i18n lookups below.
        BundleUtil.get().addBundle(BadgeAuthenticationMethodConfig.class);
    }

    /**
     * Prefixes keys with the simple class name; for example, sub "Title" gives
     * "BadgeAuthenticationMethodConfig.Title".
     */
    private static String i18n(String sub) {
        return BundleUtil.i18n(String.format("%s.%s", BadgeAuthenticationMethodConfig.class.getSimpleName(), sub));
    }

    public static JsonObject getJsonSchema() {
        // The property keys add the capitalized property name, so its title key becomes
        // "BadgeAuthenticationMethodConfig.SecretRequired.Title".
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .title(i18n(TITLE))
            .description(i18n(DESCRIPTION))

            .property(SECRET_REQUIRED, secretRequiredSchema -> secretRequiredSchema
                .type(JsonType.BOOLEAN)
                .title(i18n(String.format("%s.%s", StringUtils.capitalize(SECRET_REQUIRED), TITLE)))
                .description(i18n(String.format("%s.%s", StringUtils.capitalize(SECRET_REQUIRED), DESCRIPTION)))
                .nonSecret(true)
            ).required()

            .build();
    }



    public static class GsonAdapter implements JsonSerializer<BadgeAuthenticationMethodConfig>,
        JsonDeserializer<BadgeAuthenticationMethodConfig> {

        @Override
        public BadgeAuthenticationMethodConfig deserialize(JsonElement jsonElement, Type type,
                                                           JsonDeserializationContext jsonDeserializationContext) {
            // The value is converted with getAsBoolean. Any failure propagates out of deserialize
            // to the Gson caller, and BadgeAuthenticationMethodType catches it in both validate
            // and create.
            boolean secretRequired = ConfigUtils.readRequiredProperty(jsonElement, SECRET_REQUIRED, JsonElement::getAsBoolean);
            return new BadgeAuthenticationMethodConfig(secretRequired);
        }

        @Override
        public JsonElement serialize(BadgeAuthenticationMethodConfig badgeAuthenticationMethodConfig, Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            // For example, secretRequired false serializes to {"secretRequired":false}.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(SECRET_REQUIRED, badgeAuthenticationMethodConfig.secretRequired());
            return jsonObject;
        }
    }
}
