package com.garvozo.ignition.common.rpc.proto.json;

import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.util.function.Consumer;

/**
 * Combines both Gson directions, so one object can be registered for reading and writing T.
 */
public interface GsonAdapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {

    /**
     * Hands the value to the setter only when it is not null; for writing optional members.
     */
    default <V> void setIfNotNull(V value, Consumer<V> setter) {
        // With a null value the setter is never called, so nothing is written for that member.
        if (value != null) {
            setter.accept(value);
        }
    }
}
