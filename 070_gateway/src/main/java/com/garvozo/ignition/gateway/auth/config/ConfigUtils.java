package com.garvozo.ignition.gateway.auth.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

/**
 * Utility methods for dealing with Json and other configuration-related data.
 */
public final class ConfigUtils {

    private ConfigUtils() {
        throw new UnsupportedOperationException("cannot instantiate utility class");
    }

    /**
     * Attempts to read property from a Json document and will handle missing properties or null values.
     * @param jsonElement - Json document
     * @param property - property name
     * @param decoder - decoder for the property value
     * @return a property value wrapped in an {@link Optional}
     */
    public static <T, E extends Exception> Optional<T> readProperty(JsonElement jsonElement,
                                                                    String property,
                                                                    FragileFunction<JsonElement, T, E> decoder) {

        // A missing property yields empty here; the decoder is not called in that case.
        Optional<JsonElement> optResult = JsonUtilities.read(jsonElement, property);
        // the absence of a property is not treated an error, defers to caller to use default
        if (optResult.isEmpty()) {
            return Optional.empty();
        }
        else {
            JsonElement result = optResult.get();
            T mapped;
            try {
                mapped = decoder.apply(result);
            } catch (Exception e) {
                // Any decoder failure, checked or not, is wrapped with the property name so parse
                // errors identify which field failed.
                throw new JsonParseException("Unable to decode property '%s'".formatted(property), e);
            }
            // A decoder returning null yields an empty Optional, so required properties treat a
            // decoded null the same as a missing one.
            return Optional.ofNullable(mapped); // explicitly null is assumed
        }
    }

    public static <T, E extends Exception> T readRequiredProperty(JsonElement jsonElement,
                                                                  String property,
                                                                  FragileFunction<JsonElement, T, E> decoder) {
        Optional<T> optResult = readProperty(jsonElement, property, decoder);

        // throw a parse exception for missing result when using this method
        if (optResult.isEmpty()) {
            // Reached both for an absent property and for one whose decoder returned null.
            throw new JsonParseException("Missing required property '%s'".formatted(property));
        }
        else {
            return optResult.get();
        }
    }


    public static <T> ImmutableSet<T> toImmutableSet(JsonElement jsonElement, Function<JsonElement, T> decoder) {
        // Throws if the element is not a JSON array; an empty array gives an empty set.
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        ImmutableSet.Builder<T> builder = ImmutableSet.builderWithExpectedSize(jsonArray.size());
        // Duplicate decoded values collapse to the first occurrence, keeping array order
        // otherwise.
        jsonArray.asList().stream()
                          .map(decoder)
                          .forEach(builder::add);
        return builder.build();
    }

    public static <T> ImmutableList<T> toImmutableList(JsonElement jsonElement, Function<JsonElement, T> decoder) {
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        // Unlike the set variant, duplicates and order are kept exactly as in the array.
        ImmutableList.Builder<T> builder = ImmutableList.builderWithExpectedSize(jsonArray.size());
        jsonArray.asList().stream()
                          .map(decoder)
                          .forEach(builder::add);
        return builder.build();
    }

    public static <T> JsonArray toJsonArray(Collection<T> collection, Function<T, JsonElement> encoder) {
        // Encoder results are appended in the collection's iteration order.
        JsonArray jsonArray = new JsonArray(collection.size());
        collection.stream()
                  .map(encoder)
                  .forEach(jsonArray::add);
        return jsonArray;
    }

    /**
     * Convert a Json element to a URI.
     */
    public static URI getAsUri(JsonElement jsonElement) {
        String uriString = jsonElement.getAsString();
        // A malformed string throws IllegalArgumentException rather than a JSON parse error.
        return URI.create(uriString);
    }
}
