/*
 * Helper passed to serializers for deserializing nested PersistentData in four forms: bytes, JSON
 * string, JsonElement and proto message. Every method here defaults to throwing
 * DeserializeException, so an implementation overrides only the forms it supports. Any form it
 * leaves out fails loudly instead of returning null.
 */
package com.garvozo.ignition.gateway.storeforward.serialization;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;

/**
 * Helper context that will be provided to a {@link PersistentSerializer}. Useful for implementation
 * details that are not specific to the data type directly.
 */
public interface DeserializationContext {
  /**
   * The serializerClassKey is passed through untouched by the default, which ignores both
   * arguments and throws.
   */
  default PersistentData fromBytes(final byte[] bytes, final String serializerClassKey)
      throws DeserializeException {
    throw new DeserializeException("Deserializing bytes into PersistentData is unsupported!");
  }

  default PersistentData fromJson(final String json, final String serializerClassKey)
      throws DeserializeException {
    throw new DeserializeException("Deserializing Json string into PersistentData is unsupported!");
  }

  default PersistentData fromJsonElement(
      final JsonElement jsonElement, final String serializerClassKey) throws DeserializeException {
    throw new DeserializeException("Deserializing JsonElement into PersistentData is unsupported!");
  }

  default PersistentData fromProtoMessage(
      final Message protoMessage, final String serializerClassKey) throws DeserializeException {
    throw new DeserializeException(
        "Deserializing Proto Message into PersistentData is unsupported!");
  }
}
