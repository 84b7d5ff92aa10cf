package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

/**
 * Shared encoding state passed to each ValueSerializer, giving access to Gson and to nested
 * encoding.
 */
public interface SerializationContext {
    Gson gson();

    /**
     * Resolve the appropriate ValueSerializer implementation for the provided object instance, then serialize.
     *
     * @param value the value to serialize.
     * @return the corresponding protobuff type.
     */
    Value protoEncode(Object value) throws ProtoSerializationException;

    /**
     * Get the matching ValueSerializer implementation, then serialize.
     *
     * @param value         The value to serialize.
     * @param requestedType The type of serializer to obtain.
     * @return The corresponding protobuff type.
     */
    Value protoEncode(Object value, Class<?> requestedType) throws ProtoSerializationException;
}
