package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonSerializer;

/**
 * A Gson type adapter that both serializes and deserializes {@code T}, registered with a single
 * {@code registerTypeAdapter} call.
 */
public interface JsonHandler<T> extends JsonSerializer<T>, JsonDeserializer<T> {
}
