package com.garvozo.ignition.gateway.storeforward.serialization;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

/**
 * Helper context that will be provided to a {@link PersistentSerializer}. Useful for implementation
 * details that are not specific to the data type directly.
 */
public interface SerializationContext {
  /**
   * Each default throws, so a context supports only the formats it overrides.
   */
  default byte[] toBytes(final PersistentData data) throws SerializeException {
    throw new SerializeException("Serializing PersistentData to bytes is unsupported!");
  }

  default String toJson(final PersistentData data) throws SerializeException {
    throw new SerializeException("Serializing PersistentData to Json string is unsupported!");
  }

  default JsonElement toJsonElement(final PersistentData data) throws SerializeException {
    throw new SerializeException("Serializing PersistentData to JsonElement is unsupported!");
  }

  /**
   * Returns the base Message type, since the concrete proto type is not known at this level.
   */
  default Message toProtoMessage(final PersistentData data) throws SerializeException {
    throw new SerializeException("Serializing PersistentData to Proto Message is unsupported!");
  }
}
