/*
 * Resolves filter and sort field values by converting an item to a Gson tree and reading one
 * member from it. The factories choose a top-level member lookup (create) or a JsonUtilities.read
 * lookup on the whole tree (createDeep).
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Optional;

public class GsonFieldResolver<T> implements FilterSortPageHelper.FieldResolver<T> {

    private final Gson gson;
    private final boolean deep;

    private GsonFieldResolver(Gson gson, boolean deep) {
        this.gson = gson;
        this.deep = deep;
    }

    public static <T> FilterSortPageHelper.FieldResolver<T> create(Gson gson) {
        return new GsonFieldResolver<>(gson, false);
    }

    public static <T> FilterSortPageHelper.FieldResolver<T> createDeep(Gson gson) {
        return new GsonFieldResolver<>(gson, true);
    }

    @Override
    public Optional<Object> getFieldValue(T object, String fieldName) {
        if (object != null) {
            // The whole object is converted on every call, once per item and field. Only primitive
            // values are returned; objects, arrays, JSON null and missing fields give
            // Optional.empty().
            var json = gson.toJsonTree(object);
            JsonElement value = null;
            if (deep) {
                value = JsonUtilities.read(json, fieldName).orElse(null);
            } else if (json.isJsonObject()) {
                value = json.getAsJsonObject().get(fieldName);
            }
            if (value != null && value.isJsonPrimitive()) {
                return Optional.ofNullable(JsonUtilities.json2Java(value));
            }
        }
        return Optional.empty();
    }
}
