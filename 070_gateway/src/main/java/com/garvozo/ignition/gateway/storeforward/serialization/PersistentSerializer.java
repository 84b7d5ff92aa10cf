package com.garvozo.ignition.gateway.storeforward.serialization;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Converts one PersistentData type to and from bytes, JSON text, JsonElement and protobuf. The
 * context may be null on every call, so an implementation must cope without it.
 */
@SuppressWarnings("unused")
public interface PersistentSerializer<T extends PersistentData, S extends Message> {

  /**
   * Serialize a {@link PersistentData} instance into a byte[] object. A byte array is the raw form
   * of the data that is most compact but least readable.
   *
   * @param data the data
   * @return the byte array representation of data
   * @throws SerializeException if data instanceof does not match the expected generic type T, or if
   *     there is a problem mapping the data to byte[]
   */
  byte[] toBytes(final T data, @Nullable SerializationContext context) throws SerializeException;

  /**
   * Serialize a {@link PersistentData} instance into a json string object. A json is less compact
   * form compared to byte but still mostly human readable.
   *
   * @param data the data
   * @return the json string representation of data
   * @throws SerializeException if data instanceof does not match the expected generic type T, or if
   *     there is a problem mapping the data to json
   */
  String toJson(final T data, @Nullable SerializationContext context) throws SerializeException;

  /**
   * Serialize a {@link PersistentData} instance into a {@link JsonElement}.
   *
   * @param data the data
   * @return the json element representation of data
   * @throws SerializeException if data instanceof does not match the expected generic type T, or if
   *     there is a problem mapping the data to json
   */
  JsonElement toJsonElement(final T data, @Nullable SerializationContext context)
      throws SerializeException;

  /**
   * Serialize a {@link PersistentData} instance into a proto message.
   *
   * @param data the data
   * @return the proto message representation of data
   * @throws SerializeException if data instanceof does not match the expected generic type T, or if
   *     there is a problem mapping the data to a proto message
   */
  S toProtoMessage(final T data, @Nullable SerializationContext context)
      throws SerializeException;

  /**
   * Deserialize the {@link PersistentData} instance contained in data parameter and create a new T
   * object from it.
   *
   * @param bytes the serialized data
   * @return the deserialized data
   * @throws DeserializeException if there is a problem mapping the byte[] to T
   */
  T fromBytes(final byte[] bytes, @Nullable DeserializationContext context)
      throws DeserializeException;

  /**
   * Deserialize the {@link PersistentData} instance contained in data parameter and create a new T
   * object from it.
   *
   * @param json the serialized data
   * @return the deserialized data
   * @throws DeserializeException if there is a problem mapping the json to T
   */
  T fromJson(final String json, @Nullable DeserializationContext context)
      throws DeserializeException;

  /**
   * Deserialize the {@link PersistentData} instance contained in data parameter and create a new T
   * object from it.
   *
   * @param jsonElement the serialized data
   * @return the deserialized data
   * @throws DeserializeException if there is a problem mapping the json element to T
   */
  T fromJsonElement(final JsonElement jsonElement, @Nullable DeserializationContext context)
      throws DeserializeException;

  /**
   * Deserialize the {@link PersistentData} instance contained in data parameter and create a new T
   * object from it.
   *
   * @param protoMessage the serialized data
   * @return the deserialized data
   * @throws DeserializeException if there is a problem mapping the proto message to T
   */
  T fromProtoMessage(final S protoMessage, @Nullable DeserializationContext context)
      throws DeserializeException;

  /**
   * Gets the compatible class that this serializer is designed to support.
   *
   * @return The class exclusively supported by this serializer.
   */
  @NonNull
  Class<T> getCompatibleClass();
}
