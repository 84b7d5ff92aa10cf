/*
 * Holds the direct-mapper settings: a required attribute path and an optional sub-source name. It
 * converts them to and from JSON trees, and GsonAdapter delegates to those two methods so a Gson
 * instance can read and write this type. getJsonSchema describes the same two string properties,
 * with titles and descriptions looked up in the resource bundle that the static initializer
 * registers when the class loads.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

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
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration of a {@link DirectAttributeMapperType},
 * which holds the attribute path with which to look in an
 * {@link com.garvozo.ignition.gateway.auth.web.attr.AttributeSource} and
 * optionally the attribute source's name if such attributes are multiplexed.
 */
public class DirectAttributeMapperConfig {

    static {
        // Runs once at class load, so the bundle is registered before any title or description
        // lookup in getJsonSchema.
        BundleUtil.get().addBundle(DirectAttributeMapperConfig.class);
    }

    /**
     * These names are shared by the JSON reader, the writer and the schema, so the three stay
     * consistent.
     */
    private static final String SUB_SRC_NAME = "subSourceName";
    private static final String ATTR_PATH = "attributePath";

    private final String subSourceName;
    private final String attributePath;

    public DirectAttributeMapperConfig(String attributePath) {
        this(null, attributePath);
    }

    public DirectAttributeMapperConfig(String subSourceName, String attributePath) {
        // A null value is allowed here and means no sub-source; getSubSourceName reports it as an
        // empty Optional.
        this.subSourceName = subSourceName;
        this.attributePath = Objects.requireNonNull(attributePath, "attributePath cannot be null");
    }

    public Optional<String> getSubSourceName() {
        return Optional.ofNullable(subSourceName);
    }

    public String getAttributePath() {
        return attributePath;
    }

    public static DirectAttributeMapperConfig fromJsonTree(JsonElement json) {
        // An absent property becomes null through orElse, which the constructor accepts as "no
        // sub-source".
        String subSourceName = ConfigUtils.readProperty(json, SUB_SRC_NAME, (JsonElement x) -> x.getAsString())
            .orElse(null);
        String attributePath = ConfigUtils.readRequiredProperty(json, ATTR_PATH, (JsonElement x) -> x.getAsString());

        return new DirectAttributeMapperConfig(subSourceName, attributePath);
    }

    public JsonElement toJsonTree() {
        JsonObject jsonObject = new JsonObject();
        // The property is left out when there is no sub-source, so fromJsonTree reads it back as
        // null and the round trip holds.
        getSubSourceName().ifPresent(subSourceName -> jsonObject.addProperty(SUB_SRC_NAME, subSourceName));
        jsonObject.addProperty(ATTR_PATH, getAttributePath());

        return jsonObject;
    }

    public static class GsonAdapter implements JsonDeserializer<DirectAttributeMapperConfig>, JsonSerializer<DirectAttributeMapperConfig> {

        @Override
        public DirectAttributeMapperConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return DirectAttributeMapperConfig.fromJsonTree(json);
        }

        @Override
        public JsonElement serialize(DirectAttributeMapperConfig src, Type typeOfSrc, JsonSerializationContext context) {
            return src.toJsonTree();
        }

    }

    private static String i18n(String property, String sub) {
        // For example, i18n("attributePath", "Title") looks up the key
        // "DirectAttributeMapperConfig.AttributePath.Title", because capitalize upper-cases only
        // the first letter.
        return BundleUtil.i18n(String.format("%s.%s.%s", DirectAttributeMapperConfig.class.getSimpleName(), StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * required() follows only the attributePath property, which matches fromJsonTree reading only
     * that property as required.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(SUB_SRC_NAME, (Consumer<SchemaUtil.Builder>) subSourceNameSchema -> subSourceNameSchema
                .type(JsonType.STRING)
                .title(title(SUB_SRC_NAME))
                .description(description(SUB_SRC_NAME))
            )
            .property(ATTR_PATH, (Consumer<SchemaUtil.Builder>) attributePathSchema -> attributePathSchema
                .type(JsonType.STRING)
                .title(title(ATTR_PATH))
                .description(description(ATTR_PATH))
            )
            .required()
            .build();
    }

}
