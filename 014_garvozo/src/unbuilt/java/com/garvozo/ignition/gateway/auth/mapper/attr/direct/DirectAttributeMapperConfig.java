/*
 * Describes a direct mapping as an attribute path plus an optional sub-source name, and converts
 * it to and from a JSON object. fromJsonTree and toJsonTree both go through a static Gson instance
 * with the nested GsonAdapter registered. The JSON form is therefore an object with
 * "attributePath", plus "subSourceName" only when a sub-source name is set.
 * DirectAttributeMapper.of reads the two getters to pick its lookup variant.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Responsible for describing / enumerating a configuration for a {@link DirectAttributeMapper}.
 */
public class DirectAttributeMapperConfig {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(DirectAttributeMapperConfig.class, new GsonAdapter())
            .create();

    /**
     * Null means no sub-source; getSubSourceName exposes this as an empty Optional.
     */
    private final String subSourceName;
    private final String attributePath;

    /**
     * Leaves the sub-source name null, so DirectAttributeMapper.of builds the default-lookup
     * variant.
     */
    public DirectAttributeMapperConfig(@Nonnull String attributePath) {
        this(null, attributePath);
    }

    public DirectAttributeMapperConfig(@Nullable String subSourceName,
                                       @Nonnull String attributePath) {
        this.subSourceName = subSourceName;
        this.attributePath = attributePath;
    }

    @Nonnull
    public Optional<String> getSubSourceName() {
        return Optional.ofNullable(subSourceName);
    }

    @Nonnull
    public String getAttributePath() {
        return attributePath;
    }

    @Nonnull
    static DirectAttributeMapperConfig fromJsonTree(@Nonnull JsonElement jsonElement) {
        return GSON.fromJson(jsonElement, DirectAttributeMapperConfig.class);
    }

    @Nonnull
    public JsonElement toJsonTree() {
        return GSON.toJsonTree(this, DirectAttributeMapperConfig.class);
    }

    // Gson Adapters

    public static class GsonAdapter implements JsonDeserializer<DirectAttributeMapperConfig>,
            JsonSerializer<DirectAttributeMapperConfig> {

        private static final String SUB_SRC_NAME = "subSourceName";
        private static final String ATTR_PATH = "attributePath";

        @Override
        public DirectAttributeMapperConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();

            // Example: {"attributePath":"email"} gives a null sub-source, while
            // {"subSourceName":"x","attributePath":"email"} gives "x". A key present with a JSON
            // null value still passes the has check, and getAsString on a JSON null throws. An
            // absent sub-source must therefore be written by omitting the key.
            String subSourceName = jsonObject.has(SUB_SRC_NAME)
                    ? jsonObject.get(SUB_SRC_NAME).getAsString()
                    : null;

            // attributePath is required: without it get returns null and getAsString throws a
            // NullPointerException.
            String attributePath = jsonObject.get(ATTR_PATH).getAsString();

            return new DirectAttributeMapperConfig(subSourceName, attributePath);
        }

        @Override
        public JsonElement serialize(DirectAttributeMapperConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            // The key is written only when a name is set, so a config with no sub-source
            // serializes without the key and deserializes back to a null name.
            src.getSubSourceName().ifPresent(subSourceName -> {
                jsonObject.addProperty(SUB_SRC_NAME, subSourceName);
            });

            jsonObject.addProperty(ATTR_PATH, src.getAttributePath());

            return jsonObject;
        }
    }
}
