/*
 * Decodes a proto Value into a T with help from the context, throwing ProtoSerializationException
 * on failure.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.rpc.proto.gen.Value;

@FunctionalInterface
public interface ValueDeserializer<T> {
    T decode(Value value, DeserializationContext context) throws ProtoSerializationException;
}
