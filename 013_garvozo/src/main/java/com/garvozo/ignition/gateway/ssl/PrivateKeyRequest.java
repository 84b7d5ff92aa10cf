package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A JSON request containing a private key and optional password.
 */
class PrivateKeyRequest {

  private final byte[] privateKey;
  private final String password;

  /**
   * Creates a new private key request.
   * @param privateKey the private key as a byte array
   * @param password the optional private key password
   */
  PrivateKeyRequest(byte[] privateKey, @Nullable String password) {
    // The key bytes are copied here and in the getter, so the stored array is never shared with
    // callers.
    this.privateKey = privateKey.clone();
    this.password = password;
  }

  /**
   * @return an defensive copy of the private key as a byte array
   */
  byte[] getPrivateKey() {
    return this.privateKey.clone();
  }

  /**
   * @return the optional private key password
   */
  Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  /**
   * A GSON adapter to deserialize {@link PrivateKeyRequest} objects.
   */
  static class GsonAdapter implements JsonDeserializer<PrivateKeyRequest>, JsonSerializer<PrivateKeyRequest> {

    static final String PRIVATE_KEY_KEY = "privateKey";
    static final String PASSWORD_KEY = "password";

    @Override
    public PrivateKeyRequest deserialize(JsonElement jsonElement, Type type,
        JsonDeserializationContext jsonDeserializationContext) {
      JsonObject jsonObject = jsonElement.getAsJsonObject();

      // "privateKey" is required and must be standard Base64; a missing member or bad input throws
      // during deserialization.
      byte[] privateKey = Base64.getDecoder()
          .decode(jsonObject.get(PRIVATE_KEY_KEY).getAsString().getBytes(StandardCharsets.UTF_8));

      final String password;

      // If "password" is absent the password is null. A JSON null value passes has() and then
      // fails in getAsString.
      if (jsonObject.has(PASSWORD_KEY)) {
        password = jsonObject.get(PASSWORD_KEY).getAsString();
      } else {
        password = null;
      }

      return new PrivateKeyRequest(privateKey, password);
    }

    @Override
    public JsonElement serialize(PrivateKeyRequest privateKeyRequest, Type type,
        JsonSerializationContext jsonSerializationContext) {
      JsonObject jsonObject = new JsonObject();

      String privateKey = new String(Base64.getEncoder().encode(privateKeyRequest.getPrivateKey()), StandardCharsets.UTF_8);
      jsonObject.addProperty(PRIVATE_KEY_KEY, privateKey);

      // The password member is left out when there is none, which matches how deserialize reads an
      // absent member as null.
      privateKeyRequest.getPassword().ifPresent(password -> jsonObject.addProperty(PASSWORD_KEY, password));

      return jsonObject;
    }
  }

}
