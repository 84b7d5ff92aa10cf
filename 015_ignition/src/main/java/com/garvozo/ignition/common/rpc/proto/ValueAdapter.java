/*
 * Joins encoding and decoding of one type T in a single interface.
 */
package com.garvozo.ignition.common.rpc.proto;

public interface ValueAdapter<T> extends ValueSerializer<T>, ValueDeserializer<T> {
}
