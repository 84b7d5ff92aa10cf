/*
 * Resolves a field value for filtering and sorting by serializing an item to JSON and reading the
 * named property from it. In shallow mode the property is a top-level key; in deep mode it is a
 * path handed to JsonUtilities.read.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Optional;
import java.util.function.Function;

public class AutomaticFieldResolver<T> implements FilterSortPageHelper.FieldResolver<T> {

    private final Function<T, JsonElement> itemSerializer;
    private final boolean deep;

    private AutomaticFieldResolver(Function<T, JsonElement> itemSerializer, boolean deep) {
        this.itemSerializer = itemSerializer;
        this.deep = deep;
    }

    public static <T> FilterSortPageHelper.FieldResolver<T> create(Function<T, JsonElement> itemSerializer) {
        return new AutomaticFieldResolver<>(itemSerializer, false);
    }

    public static <T> FilterSortPageHelper.FieldResolver<T> createDeep(Function<T, JsonElement> itemSerializer) {
        return new AutomaticFieldResolver<>(itemSerializer, true);
    }

    @Override
    public Optional<Object> getFieldValue(T item, String propertyPath) {
        if (item != null) {
            // The item is serialized again on every call; nothing is cached between lookups.
            JsonElement json = itemSerializer.apply(item);
            JsonElement value = null;

            if (deep) {
                value = JsonUtilities.read(json, propertyPath).orElse(null);
            } else if (json.isJsonObject()) {
                // Shallow mode reads only a top-level key and yields nothing when the serialized
                // item is not a JSON object.
                value = json.getAsJsonObject().get(propertyPath);
            }

            // Only primitives count, so a missing key, a JSON object, an array or a JSON null
            // gives an empty result, as does a null item.
            if (value != null && value.isJsonPrimitive()) {
                return Optional.ofNullable(JsonUtilities.json2Java(value));
            }
        }
        return Optional.empty();
    }
}
