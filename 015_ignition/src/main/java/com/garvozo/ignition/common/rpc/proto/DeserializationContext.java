package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

/**
 * Interface which is to be passed in to all {@link ValueSerializer ValueSerializers}. This interface exposes
 * capabilities which the deserializer can use to implement its deserialize functionality.
 */
public interface DeserializationContext {

    /**
     * This Gson instance is used by the fallback path to turn a decoded JSON tree into the class
     * named by a value's identifier. Adapters should decode nested elements through protoDecode,
     * so that each element reaches its own adapter.
     */
    Gson gson();

    /**
     * Decode the given proto value. This will either return the correct data type from deserialization or throw a
     * {@link ProtoSerializationException}.
     *
     * @param value proto value to be deserialized
     * @param <T> the desired data type to be returned
     * @return the decoded value, represented as a java object of type T
     * @throws ProtoSerializationException any error encountered during deserialization, including not being able to
     *                                     deserialize this value at all.
     */
    <T> T protoDecode(Value value) throws ProtoSerializationException;

    /**
     * Same as {@link #protoDecode(Value)}, but with casting steps.
     *
     * @param value   proto value to be deserialized
     * @param expected desired data type to be returned
     * @param <T>     the desired data type to be returned, specified in arguments
     * @return the decoded value, represented as a java object of type T
     * @throws ProtoSerializationException any exception encountered during deserialization
     */
    <T> T protoDecode(Value value, Class<T> expected) throws ProtoSerializationException;

    /**
     * Expose capability to fall back to GSON, if possible
     *
     * @param value the proto value to be deserialized.
     * @return the gson representation of the proto value
     * @throws ProtoSerializationException any error encountered during deserialization
     */
    JsonElement decodeToGson(Value value) throws ProtoSerializationException;
}
