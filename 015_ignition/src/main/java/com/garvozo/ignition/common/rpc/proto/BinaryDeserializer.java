/*
 * Turns a byte array back into a value, given a context.
 */
package com.garvozo.ignition.common.rpc.proto;

@FunctionalInterface
public interface BinaryDeserializer<T> {
    T decode(byte[] input, DeserializationContext ctx) throws ProtoSerializationException;
}
