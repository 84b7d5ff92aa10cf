package com.garvozo.ignition.gateway.storeforward.serialization;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This {@link PersistentSerializer} implementation can be used when one instance of the serializer
 * needs to support multiple {@link PersistentFlavor}s, perhaps in the case where multiple flavors
 * all share a single {@link PersistentData} implementation with different expected Json/Proto
 * values.
 *
 * @param <T> The type of PersistentData.
 * @param <S> The type of proto Message.
 */
public class DelegatingPersistentSerializer<T extends PersistentData, S extends Message>
    implements PersistentSerializer<T, S> {
  /**
   * Insertion-ordered, so deserialization tries serializers in the order the flavors were given to
   * the constructor.
   */
  private final Class<T> type;
  private final Map<PersistentFlavor<T>, PersistentSerializer<T, S>> flavorSerializerMap =
      new LinkedHashMap<>();

  @SafeVarargs
  public DelegatingPersistentSerializer(Class<T> type, PersistentFlavor<? extends T>... flavors) {
    this.type = type;

    for (var flavor : flavors) {
      @SuppressWarnings("unchecked")
      PersistentSerializer<T, S> serializer =
          (PersistentSerializer<T, S>) flavor.serializer(); // unchecked cast

      // Unchecked cast: the map key treats each flavor as a flavor of T.
      flavorSerializerMap.put((PersistentFlavor<T>) flavor, serializer);
    }
  }

  @Override
  public byte[] toBytes(final T data, @Nullable SerializationContext context)
      throws SerializeException {
    // Serialization picks the serializer by the data's own flavor, so no guessing is needed here.
    return lookupSerializer(data).toBytes(data, context);
  }

  @Override
  public String toJson(final T data, @Nullable SerializationContext context)
      throws SerializeException {
    return lookupSerializer(data).toJson(data, context);
  }

  @Override
  public JsonElement toJsonElement(final T data, @Nullable SerializationContext context)
      throws SerializeException {
    return lookupSerializer(data).toJsonElement(data, context);
  }

  @Override
  public S toProtoMessage(final T data, @Nullable SerializationContext context)
      throws SerializeException {
    return lookupSerializer(data).toProtoMessage(data, context);
  }

  @Override
  public T fromBytes(final byte[] bytes, @Nullable DeserializationContext context)
      throws DeserializeException {
    // Without a context the call is refused up front, before any contained serializer is tried.
    // This differs from the element and proto paths.
    if (context == null) {
      throw new DeserializeException(
          "This DelegatingGenericSerializer does not support deserializing without a helper context. Required flavor is unknown.");
    }

    return attemptDeserialization(
        serializer -> {
          try {
            return serializer.fromBytes(bytes, context);
          } catch (DeserializeException ex) {
            // Wrapped so it can leave the lambda; the next serializer is then tried.
            throw new RuntimeException(ex);
          }
        });
  }

  @Override
  public T fromJson(final String json, @Nullable DeserializationContext context)
      throws DeserializeException {
    if (context == null) {
      throw new DeserializeException(
          "This DelegatingGenericSerializer does not support deserializing without a helper context. Required flavor is unknown.");
    }

    return attemptDeserialization(
        serializer -> {
          try {
            return serializer.fromJson(json, context);
          } catch (DeserializeException ex) {
            // Wrapped so it can leave the lambda; the next serializer is then tried.
            throw new RuntimeException(ex);
          }
        });
  }

  @Override
  public T fromJsonElement(final JsonElement jsonElement, @Nullable DeserializationContext context)
      throws DeserializeException {
    return attemptDeserialization(
        serializer -> {
          try {
            return serializer.fromJsonElement(jsonElement, context);
          } catch (DeserializeException ex) {
            // Wrapped so it can leave the lambda; the next serializer is then tried.
            throw new RuntimeException(ex);
          }
        });
  }

  @Override
  public T fromProtoMessage(final S message, @Nullable DeserializationContext context)
      throws DeserializeException {
    return attemptDeserialization(
        serializer -> {
          try {
            return serializer.fromProtoMessage(message, context);
          } catch (DeserializeException ex) {
            // Wrapped so it can leave the lambda; the next serializer is then tried.
            throw new RuntimeException(ex);
          }
        });
  }

  @NonNull
  @Override
  public Class<T> getCompatibleClass() {
    return type;
  }

  /**
   * Looks up by flavor equality. A flavor not passed to the constructor throws
   * UnsupportedOperationException.
   */
  private PersistentSerializer<T, S> lookupSerializer(T data) {
    @SuppressWarnings("unchecked")
    PersistentFlavor<T> flavor = (PersistentFlavor<T>) data.getFlavor();

    var serializer = flavorSerializerMap.get(flavor);
    if (serializer == null) {
      throw new UnsupportedOperationException(
          "This DelegatingGenericSerializer does not support serialization for "
              + flavor.signature());
    }

    return serializer;
  }

  /**
   * Returns the first non-null result. A null result or any RuntimeException moves on to the next
   * serializer, and the cause of each failure is dropped. If the map is empty, or every serializer
   * fails, DeserializeException is thrown.
   */
  private T attemptDeserialization(
      Function<PersistentSerializer<T, S>, T> deserializationFunction)
      throws DeserializeException {
    // Since this type has multiple possible serializers/flavors, we will need to
    // sequentially try each one, and return upon first success.
    for (var serializer : flavorSerializerMap.values()) {
      try {
        var result = deserializationFunction.apply(serializer);
        if (result != null) {
          return result;
        }
      } catch (RuntimeException ex) {
        // try the next serializer
      }
    }

    throw new DeserializeException(
        "Unable to deserialize! Deserialization failed for all contained flavors!");
  }
}
