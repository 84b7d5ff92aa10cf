/*
 * Turns a value into a byte array, given a serialization context.
 */
package com.garvozo.ignition.common.rpc.proto;

@FunctionalInterface
public interface BinarySerializer<T> {
    byte[] encode(T value, SerializationContext ctx) throws ProtoSerializationException;
}
