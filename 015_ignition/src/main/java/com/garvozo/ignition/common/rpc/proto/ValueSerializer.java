/*
 * Encodes a T as a proto Value; the context lets it encode nested values through protoEncode.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.rpc.proto.gen.Value;

@FunctionalInterface
public interface ValueSerializer<T> {
    Value encode(T object, SerializationContext context) throws ProtoSerializationException;
}
