/*
 * Models the outcome of an authentication attempt as one of two variants. A success carries a JSON
 * value; a failure carries an error code, a message and flattened stack frames. The Type enum
 * links each variant to its record class. GsonAdapter uses that link to write an object of the
 * form {"type": ..., "data": ...} and to choose the class the data is read back as.
 */
package com.garvozo.ignition.common.auth.messages;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public sealed interface AuthAttempt permits AuthAttempt.Success, AuthAttempt.Failure {

  Type type();

  enum Type {
    Success(Success.class),
    Failure(Failure.class);

    /**
     * The record class that the data part of the JSON is written as and read back into.
     */
    final Class<?> clazz;

    Type(Class<?> clazz) {
      this.clazz = Objects.requireNonNull(clazz, "clazz cannot be null");
    }
  }

  record Success(JsonElement value) implements AuthAttempt {
    @Override
    public Type type() {
      return Type.Success;
    }
  }

  record Failure(int errorCode, String message, List<Failure.Stacktrace> stack) implements AuthAttempt {
    /**
     * Only the throwable's own stack frames are copied; its message and cause chain are not kept.
     */
    public Failure(int errorCode, String message, Throwable exception) {
      this(errorCode, message,
        Arrays.stream(exception.getStackTrace())
          .map(ste -> new Stacktrace(
            ste.getClassName(),
            ste.getMethodName(),
            ste.getFileName(),
            ste.getLineNumber()
          )).toList());
    }

    @Override
    public Type type() {
      return Type.Failure;
    }

    // Mirrors StackTraceElement
    public record Stacktrace(
      String className,
      String methodName,
      @Nullable String fileName,
      int lineNumber
    ) {
    }
  }

  class GsonAdapter implements JsonSerializer<AuthAttempt>, JsonDeserializer<AuthAttempt> {

    private static final String TYPE_PROP = "type";
    private static final String DATA_PROP = "data";

    @Override
    public AuthAttempt deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      var obj = json.getAsJsonObject();
      var typeJsonElement = obj.get(TYPE_PROP);
      var dataJsonElement = obj.get(DATA_PROP);

      // The type tag must be read first, because its class decides how the data element is
      // deserialized.
      var type = context.<AuthAttempt.Type>deserialize(typeJsonElement, AuthAttempt.Type.class);
      //noinspection unchecked
      return context.deserialize(dataJsonElement, type.clazz);
    }

    @Override
    public JsonElement serialize(AuthAttempt src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
      var type = src.type();
      var typeJsonElement = context.serialize(type, AuthAttempt.Type.class);
      // The data is serialized against the concrete record class, which is the same class
      // deserialize later reads it back as.
      var dataJsonElement = context.serialize(src, type.clazz);

      var jsonObject = new JsonObject();
      jsonObject.add(TYPE_PROP, typeJsonElement);
      jsonObject.add(DATA_PROP, dataJsonElement);

      return jsonObject;
    }
  }
}
