/*
 * Holds a rule's type id and raw JSON config, with a Gson adapter that builds instances from those
 * two parts and a JSON Schema generator for each rule type. The schema pins "type" to the rule
 * type's id and nests that type's own config schema under "config". Titles and descriptions are
 * looked up from bundle keys built from this class's simple name.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import org.apache.commons.lang3.StringUtils;

public class SecurityLevelRuleConfig extends AbstractTypedConfig {

    static {
        // Add this when performing initialization to ensure a bundle is registered with the system.
        BundleUtil.get().addBundle(SecurityLevelRuleConfig.class);
    }

    public SecurityLevelRuleConfig(String type, JsonElement config) {
        super(type, config);
    }

    /**
     * Supplies only construction; the inherited AbstractGsonAdapter does the rest of the reading
     * and writing.
     */
    public static class GsonAdapter extends AbstractGsonAdapter<SecurityLevelRuleConfig> {

        @Override
        protected SecurityLevelRuleConfig create(String type, JsonElement config) {
            return new SecurityLevelRuleConfig(type, config);
        }
    }

    /**
     * Builds the key ClassName.Property.sub, so property "type" with sub "Title" gives
     * "SecurityLevelRuleConfig.Type.Title" before lookup.
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", SecurityLevelRuleConfig.class.getSimpleName(),
            StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Each result becomes one branch of the registry's oneOf schema. Because "type" is a constant,
     * only the branch whose id matches a config's type value can accept that config.
     */
    public static JsonObject getJsonSchema(SecurityLevelRuleType securityLevelRuleType) {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .title(securityLevelRuleType.id())
            .property("type", typeSchema -> typeSchema
                .type(JsonType.STRING)
                .title(title("type"))
                .description(description("type"))
                .constant(securityLevelRuleType.id())
            )
            .required()
            .property("config", configSchema -> configSchema
                .copy(securityLevelRuleType.jsonSchema())
                .title(title("config"))
                .description(description("config"))
            )
            .required()
            .build();
    }
}
