/*
 * Base for configs that pair a type id string with a JSON config, plus a Gson adapter that reads
 * and writes them as {"type": ..., "config": ...}. The config is deep-copied on construction and
 * on each getConfig, so changes to the caller's JSON or to a returned tree do not reach the
 * instance. Subclass adapters implement create to build the concrete instance from the two parsed
 * values.
 */
package com.garvozo.ignition.gateway.auth.config;

import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Base class for a type and configuration tuple where the configuration is kept as a {@link JsonElement}.
 */
@SuppressWarnings("ClassCanBeRecord")
public abstract class AbstractTypedConfig {

    public static final String TYPE_PROP = "type";
    public static final String CONFIG_PROP = "config";

    protected final String type;
    protected final JsonElement config;

    protected AbstractTypedConfig(String type, JsonElement config) {
        this.type = Objects.requireNonNull(type, "type cannot be null");
        // Null is rejected before the copy, so the stored element is never null.
        this.config = Objects.requireNonNull(config, "config cannot be null").deepCopy();
    }

    public abstract static class AbstractGsonAdapter<T extends AbstractTypedConfig> implements JsonDeserializer<T>, JsonSerializer<T> {

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // A missing or null type or config raises JsonParseException through
            // readRequiredProperty, and so does a type that getAsString cannot decode.
            String type = ConfigUtils.readRequiredProperty(json, TYPE_PROP, JsonElement::getAsString);
            // The identity decoder keeps the config element unchanged, whatever JSON kind it is.
            JsonElement config = ConfigUtils.readRequiredProperty(json, CONFIG_PROP, FragileFunction.identity());

            return create(type, config);
        }

        protected abstract T create(String type, JsonElement config);

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            String type = src.getType();
            // getConfig returns a copy, so the serialized tree is independent of the element the
            // instance holds.
            JsonElement config = src.getConfig();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(TYPE_PROP, type);
            jsonObject.add(CONFIG_PROP, config);

            return jsonObject;
        }
    }

    public String getType() {
        return type;
    }

    public JsonElement getConfig() {
        // A fresh deep copy on every call, so repeated calls on a large config repeat the copying.
        return config.deepCopy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so two different subclasses with the same type and config
        // are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractTypedConfig that = (AbstractTypedConfig) o;
        return Objects.equals(type, that.type) && Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, config);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "type='" + type + '\'' +
                ", config=" + config +
                '}';
    }
}
