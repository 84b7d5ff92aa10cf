package com.garvozo.ignition.gateway.model.resources;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper abstract class to assist with creation of resources that generate an arbitrary configuration definition from
 * a list of {@link com.garvozo.ignition.common.config.Property Properties}.
 */
public abstract class AbstractPropertyMapResource {
    protected static final Gson GSON = JsonResourceCodec.buildGson(b -> b
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter()));

    private final Map<Property<?>, Object> properties;

    protected AbstractPropertyMapResource(Map<Property<?>, Object> properties) {
        // Map.copyOf makes an unmodifiable snapshot, so later changes to the caller's map never
        // reach this resource. It throws NullPointerException on any null key or value, which is
        // why the modify methods remove a property instead of storing null.
        this.properties = Map.copyOf(properties);
    }

    /**
     * The returned map is unmodifiable. Callers that want a change go through modifyProperty or
     * modifyProperties and build a new resource from the result.
     */
    public Map<Property<?>, Object> getProperties() {
        return properties;
    }

    /**
     * Retrieve a single {@link Property} typed value such as a {@link String}.
     */
    @SuppressWarnings("unchecked")
    <T> T get(Property<T> prop) {
        // The cast is unchecked and relies on every stored value matching its property's type. A
        // property that is absent returns null, not its default value.
        return (T) properties.get(prop);
    }

    /**
     * Modify a single {@link Property} {@param prop} with the value {@param value}.
     *
     * @return the new map of all Properties and their values.
     */
    public <T> Map<Property<?>, Object> modifyProperty(Property<T> prop, T value) {
        // This works on a mutable copy, so the current resource stays unchanged. A null value
        // removes the entry, because Map.copyOf in the constructor rejects null values.
        var newProperties = new HashMap<>(getProperties());

        if (value != null) {
            newProperties.put(prop, value);
        } else {
            newProperties.remove(prop);
        }

        return newProperties;
    }

    /**
     * Modify all Properties {@param propValues} with their associated values.
     *
     * @return a new map of all Properties and their values.
     */
    public Map<Property<?>, Object> modifyProperties(List<PropertyValue> propValues) {
        var newProperties = new HashMap<>(getProperties());

        // Entries are applied in list order. If the same property appears twice, the last value
        // wins, and a later null removes a value set earlier in the list.
        for (var propValue : propValues) {
            Property<?> prop = propValue.getProperty();
            Object value = propValue.getValue();

            if (value != null) {
                newProperties.put(prop, value);
            } else {
                newProperties.remove(prop);
            }
        }

        return newProperties;
    }

    /**
     * Builds a JSON schema for a list of {@link com.garvozo.ignition.common.config.Property Properties}.
     * Properties do not have any correlating Java fields, this method expects a map of Properties
     * to the associated {@link java.lang.reflect.Field Java fields}.
     */
    public static JsonObject buildSchema(Map<Property<?>, Field> properties) {
        // Property names are uncapitalized here so the schema keys match the JSON names the Gson
        // adapter writes. For example, SystemName becomes systemName.
        return SchemaUtil.fromPropertyMap(properties, StringUtils::uncapitalize, GSON);
    }

    /**
     * Builds a default {@link AbstractPropertyMapResource} for those {@link Property Properties} that have defaults.
     * {@link com.garvozo.ignition.common.config.Property Properties} with no default value are omitted.
     */
    public static <T extends AbstractPropertyMapResource> T buildDefaultResource(
        List<Property<?>> properties, Function<Map<Property<?>, Object>, T> constructor) {

        // Properties without a default are left out entirely rather than stored as null, since the
        // constructor's Map.copyOf would reject null values.
        var defaultMap = new HashMap<Property<?>, Object>();

        for (Property<?> prop : properties) {
            Object defaultValue = prop.getDefaultValue();
            if (defaultValue != null) {
                defaultMap.put(prop, defaultValue);
            }
        }

        return constructor.apply(defaultMap);
    }

    /**
     * Serializes a resource as a flat JSON object keyed by uncapitalized property name. Only
     * properties in propertyList are read or written, so any other keys in the JSON are ignored.
     */
    public static class PropertyResourceGsonAdapter<T extends AbstractPropertyMapResource>
        implements JsonSerializer<T>, JsonDeserializer<T> {

        private final List<Property<?>> propertyList;
        private final Function<Map<Property<?>, Object>, T> constructor;

        public PropertyResourceGsonAdapter(List<Property<?>> propertyList, Function<Map<Property<?>, Object>, T> constructor) {
            this.propertyList = propertyList;
            this.constructor = constructor;
        }

        private static String jsonName(Property<?> prop) {
            return StringUtils.uncapitalize(prop.getName());
        }

        @Override
        public T deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = element.getAsJsonObject();

            Map<Property<?>, Object> properties = new HashMap<>();

            for (Property<?> prop : propertyList) {
                // A missing key and an explicit JSON null both leave the property out of the map.
                // Get then returns null for it, while serialize writes its default value.
                Optional.ofNullable(obj.get(jsonName(prop)))
                    .filter(e -> !e.isJsonNull())
                    .ifPresent(value -> properties.put(prop, context.deserialize(value, prop.getType())));
            }

            return constructor.apply(properties);
        }

        @Override
        public JsonElement serialize(T resource, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            for (Property<?> prop : propertyList) {
                // An unset property is written with its default value, so the output always has
                // one key per listed property. A property with no default is written as JSON null.
                Object value = Optional.ofNullable(resource.getProperties().get(prop)).orElseGet(prop::getDefaultValue);
                obj.add(jsonName(prop), context.serialize(value));
            }

            return obj;
        }
    }

    /**
     * Turns a missing field into an unchecked exception. When this is called from a static
     * initializer, a property name with no matching field makes class loading fail.
     */
    public static Field getField(Class<?> clazz, String name) {
        try {
            return clazz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field named " + name + " in " + clazz.getName(), e);
        }
    }
}
