/*
 * Joins serializer and deserializer for one type, so one object handles both directions.
 */
package com.garvozo.ignition.gateway.auth.jwe;

import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonSerializer;

public interface GsonAdapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {
}
