/*
 * Combines the decode and encode halves into one byte-level converter.
 */
package com.garvozo.ignition.common.rpc.proto;

public interface BinaryAdapter<T> extends BinaryDeserializer<T>, BinarySerializer<T> {}
