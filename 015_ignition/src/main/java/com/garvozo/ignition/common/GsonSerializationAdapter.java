/*
 * Adapts one type to Gson by wrapping a pair of functions, so that a type can be registered
 * without writing its own adapter class. Serializing passes the value straight to the first
 * function. Deserializing passes the tree to the second function and turns any runtime failure
 * into a JsonParseException.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.function.Function;

/**
 * A Gson serializer and deserializer for one type, made of two functions:
 * {@code builder.registerTypeAdapter(Duration.class, GsonSerializationAdapter.makeAdapter(
 * d -> new JsonPrimitive(d.toMillis()), e -> Duration.ofMillis(e.getAsLong())))}.
 *
 * @param <T> the type adapted
 */
public final class GsonSerializationAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    /**
     * Turns a value of T into its JSON tree. It is called for every value Gson asks this adapter
     * to write.
     */
    private final Function<T, JsonElement> serializer;
    /**
     * Builds a T back from a JSON tree. It may throw: deserialize converts any runtime failure.
     */
    private final Function<JsonElement, T> deserializer;

    private GsonSerializationAdapter(Function<T, JsonElement> serializer, Function<JsonElement, T> deserializer) {
        this.serializer = serializer;
        this.deserializer = deserializer;
    }

    public static <T> GsonSerializationAdapter<T> makeAdapter(
        Function<T, JsonElement> serializer,
        Function<JsonElement, T> deserializer
    ) {
        return new GsonSerializationAdapter<>(serializer, deserializer);
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // The context is not used, so the function alone decides the JSON for the value.
        return serializer.apply(src);
    }

    /**
     * A failure of the function is reported as a {@link JsonParseException}.
     */
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            return deserializer.apply(json);
        } catch (JsonParseException e) {
            // A JsonParseException is rethrown as it is, so it is not wrapped a second time.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a NumberFormatException from getAsLong on "abc",
            // is wrapped with the target type and the JSON text.
            throw new JsonParseException("Unable to read " + typeOfT + " from " + json, e);
        }
    }
}
