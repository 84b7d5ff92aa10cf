/*
 * Stateless singleton ElementExtractor that lets ElementPathEvaluator walk JsonElement trees,
 * treating JSON objects as maps and JSON arrays as arrays.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ElementExtractor} implementation for {@link JsonElement} elements.
 */
public class JsonObjectElementExtractor implements ElementExtractor<JsonElement> {

    public static final JsonObjectElementExtractor INSTANCE = new JsonObjectElementExtractor();

    private JsonObjectElementExtractor() {}

    @Override
    public boolean isMap(@Nullable JsonElement element) {
        return element != null && element.isJsonObject();
    }

    @Override
    public JsonElement extractKey(JsonElement element, String key) {
        JsonElement value = element.getAsJsonObject().get(key);
        if (value == null) {
            // A missing key throws the shared ElementNotFoundException instance, which
            // ElementPathEvaluator turns into a missing-element message.
            throw ElementNotFoundException.INSTANCE;
        }
        return value;
    }

    @Override
    public String mapName() {
        return "JsonObject";
    }

    @Override
    public boolean isArray(@Nullable JsonElement element) {
        return element != null && element.isJsonArray();
    }

    @Override
    public JsonElement extractIndex(JsonElement element, int index) {
        JsonArray array = element.getAsJsonArray();
        // Negative and too-large indexes are both reported as not found, e.g. index 3 on a
        // three-element array.
        if (index < 0 || index >= array.size()) {
            throw ElementNotFoundException.INSTANCE;
        }
        return array.get(index);
    }

    @Override
    public int arraySize(JsonElement element) {
        return element.getAsJsonArray().size();
    }

    @Override
    public String arrayName() {
        return "JsonArray";
    }

    @Override
    public boolean isNull(@Nullable JsonElement element) {
        return element == null || element.isJsonNull();
    }

    @Override
    public boolean isPrimitive(@Nullable JsonElement element) {
        // Null, JSON null and primitives count as leaves, so the evaluator converts them with
        // toJava; objects and arrays are returned as JsonElements.
        return element == null || element.isJsonNull() || element.isJsonPrimitive();
    }

    @Override
    public Object toJava(JsonElement element) {
        // JSON null maps to Java null; other primitives go through JsonUtilities.json2Java.
        if (element.isJsonNull()) {
            return null;
        }
        return JsonUtilities.json2Java(element);
    }
}
