/*
 * Holds an authentication method's type id and raw JSON config, supplies a Gson adapter that
 * builds it, and produces a JSON schema for one method type. That schema fixes the "type" property
 * to the type's id as a constant and copies the type's own schema under "config", both required.
 * Localized titles and descriptions come from a resource bundle that is registered when the class
 * loads.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationMethodConfig extends AbstractTypedConfig {

    public AuthenticationMethodConfig(String type, JsonElement config) {
        super(type, config);
    }

    public static class GsonAdapter extends AbstractTypedConfig.AbstractGsonAdapter<AuthenticationMethodConfig> {

        @Override
        protected AuthenticationMethodConfig create(String type, JsonElement config) {
            return new AuthenticationMethodConfig(type, config);
        }
    }

    /*
     * Schema
     */

    static {
        // Runs once at class initialization, so the bundle is in place before any i18n lookup
        // below.
        BundleUtil.get().addBundle(AuthenticationMethodConfig.class);
    }

    /**
     * Builds keys as ClassName.Property.Sub; for example property "type" and sub "Title" give
     * "AuthenticationMethodConfig.Type.Title".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", AuthenticationMethodConfig.class.getSimpleName(),
            StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * The constant on "type" ties each schema to a single type id, so when the registry puts
     * several of these under oneOf, a config matches only the schema for its own type.
     */
    public static JsonObject getJsonSchema(AuthenticationMethodType authenticationMethodType) {
        return SchemaUtil.builder()

            .type(JsonType.OBJECT)
            .title(authenticationMethodType.id())

            .property("type", t -> t
                .type(JsonType.STRING)
                .title(title("type"))
                .description(description("type"))
                .constant(authenticationMethodType.id())
            ).required()

            .property("config", c -> c
                .copy(authenticationMethodType.jsonSchema())
                .title(title("config"))
                .description(description("config"))
            ).required()

            .build();
    }

}
