package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic Gson-compatible configuration for a specific {@link AttributeMapperType}.
 * <p>
 * The configuration consists of a {@code type} that maps to the corresponding {@code AttributeMapperType},
 * and a {@code config} that is a JSON object/document holding the mapper's individual configuration.
 * The contents of this configuration JSON document depend wholly on the {@code AttributeMapperType}.
 *
 * @see AttributeMapperType#jsonSchema()
 */
public class AttributeMapperConfig extends AbstractTypedConfig {

    static {
        // Registers this class's resource bundle once at class load, so the title and description
        // keys built by i18n resolve before any schema is generated.
        BundleUtil.get().addBundle(AttributeMapperConfig.class);
    }

    public AttributeMapperConfig(String type, JsonElement config) {
        super(type, config);
    }

    public static class GsonAdapter extends AbstractGsonAdapter<AttributeMapperConfig> {

        @Override
        protected AttributeMapperConfig create(String type, JsonElement config) {
            return new AttributeMapperConfig(type, config);
        }

    }

    private static String i18n(String property, String sub) {
        // Keys take the form SimpleClassName.Property.Sub; for example, property "type" with sub
        // "Title" gives "AttributeMapperConfig.Type.Title". The property name is capitalized only
        // in the key.
        return BundleUtil.i18n(String.format("%s.%s.%s", AttributeMapperConfig.class.getSimpleName(), StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Builds the schema for one mapper type. "type" is pinned to that type's id as a constant, and
     * "config" copies the type's own schema, so a document validates only when both agree on the
     * same type.
     */
    public static JsonObject getJsonSchema(AttributeMapperType attributeMapperType) {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .title(attributeMapperType.id())
            .property("type", (Consumer<SchemaUtil.Builder>) typeSchema -> typeSchema
                .type(JsonType.STRING)
                .title(title("type"))
                .description(description("type"))
                .constant(attributeMapperType.id())
            )
            .required()
            .property("config", (Consumer<SchemaUtil.Builder>) configSchema -> configSchema
                .copy(attributeMapperType.jsonSchema())
                .title(title("config"))
                .description(description("config"))
            )
            .required()
            .build();
    }

}
