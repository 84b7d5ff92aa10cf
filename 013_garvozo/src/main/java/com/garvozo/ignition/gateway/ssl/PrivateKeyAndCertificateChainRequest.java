/*
 * Holds an optional private key request and raw certificate-chain bytes, with a nested Gson
 * adapter that converts between this object and JSON. Deserialize reads an optional "privateKey"
 * object through the context and Base64-decodes the "certificateChain" string. Serialize mirrors
 * this, leaving out the key field when it is absent. The byte array is cloned on the way in and on
 * the way out, so callers never share the stored array.
 */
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
 * Represents a JSON request containing a private key and certificate chain.
 */
class PrivateKeyAndCertificateChainRequest {

  private final PrivateKeyRequest privateKey;
  private final byte[] certificateChain;

  /**
   * Creates a new import certificate request.
   * @param privateKey the optional private key
   * @param certificateChain the certificate chain as a byte array
   */
  PrivateKeyAndCertificateChainRequest(@Nullable PrivateKeyRequest privateKey, byte[] certificateChain) {
    this.privateKey = privateKey;
    // Cloning also means a null chain fails here with a NullPointerException.
    this.certificateChain = certificateChain.clone();
  }

  /**
   * @return the optional private key
   */
  Optional<PrivateKeyRequest> getPrivateKey() {
    // This is empty when the constructor got null, which is what deserialize passes when the JSON
    // has no "privateKey" field.
    return Optional.ofNullable(privateKey);
  }

  /**
   * @return an defensive copy of the certificate chain as a byte array
   */
  byte[] getCertificateChain() {
    return certificateChain.clone();
  }

  /**
   * A GSON adapter to deserialize {@link PrivateKeyAndCertificateChainRequest} objects.
   */
  static class GsonAdapter implements JsonDeserializer<PrivateKeyAndCertificateChainRequest>,
      JsonSerializer<PrivateKeyAndCertificateChainRequest> {

    static final String PRIVATE_KEY_KEY = "privateKey";
    static final String CERTIFICATE_CHAIN_KEY = "certificateChain";

    @Override
    public PrivateKeyAndCertificateChainRequest deserialize(JsonElement jsonElement, Type type,
        JsonDeserializationContext context) {
      JsonObject jsonObject = jsonElement.getAsJsonObject();

      final PrivateKeyRequest privateKey;

      if (jsonObject.has(PRIVATE_KEY_KEY)) {
        privateKey = context.deserialize(jsonObject.get(PRIVATE_KEY_KEY), PrivateKeyRequest.class);
      } else {
        privateKey = null;
      }

      // The basic Base64 decoder rejects URL-safe or line-broken input with an
      // IllegalArgumentException; for example, "AQID" decodes to bytes 1, 2, 3.
      byte[] certificateChain = Base64.getDecoder().decode(jsonObject.get(CERTIFICATE_CHAIN_KEY)
          .getAsString()
          .getBytes(StandardCharsets.UTF_8));

      return new PrivateKeyAndCertificateChainRequest(privateKey, certificateChain);
    }

    @Override
    public JsonElement serialize(PrivateKeyAndCertificateChainRequest privateKeyAndCertificateChainRequest, Type type,
        JsonSerializationContext jsonSerializationContext) {
      JsonObject jsonObject = new JsonObject();

      // An absent key leaves the field out rather than writing null, so a round trip through
      // deserialize's has() check yields null again.
      privateKeyAndCertificateChainRequest.getPrivateKey()
          .ifPresent(privateKeyRequest -> jsonObject.add(PRIVATE_KEY_KEY, jsonSerializationContext.serialize(
              privateKeyRequest, PrivateKeyRequest.class)));

      // Base64 output is plain ASCII, so decoding it as UTF-8 keeps it unchanged; for example,
      // bytes 1, 2, 3 become "AQID".
      String certificateChain = new String(Base64.getEncoder()
          .encode(privateKeyAndCertificateChainRequest.getCertificateChain()), StandardCharsets.UTF_8);
      jsonObject.addProperty(CERTIFICATE_CHAIN_KEY, certificateChain);

      return jsonObject;
    }
  }

}
