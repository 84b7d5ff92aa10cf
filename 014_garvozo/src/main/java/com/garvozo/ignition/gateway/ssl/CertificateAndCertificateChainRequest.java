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

/**
 * Aggregate container of any existing PEM encoded X509 certificates (forming the complete chain if possible) and a
 * single PKCS#7 (P7B) byte array representation of a certificate chain
 */
class CertificateAndCertificateChainRequest {
    /**
     * Both values are required on input; there are no null checks here beyond what the constructor
     * does with next.
     */
    private final String previous;
    private final byte[] next;

    CertificateAndCertificateChainRequest(String previous, byte[] next) {
        this.previous = previous;
        // Cloning means later changes to the caller's array do not reach this object; a null next
        // throws NullPointerException.
        this.next = next.clone();
    }

    /**
     * Get a potentially partial certificate chain in PEM encoding as a string
     *
     * @return base64 PEM encoded X509 certificate in string format
     */
    String getPrevious() {
        return previous;
    }

    /**
     * Get a certificate chain in PKCS#7 (.P7B) format as a byte array
     *
     * @return an array containing the complete certificate chain
     */
    byte[] getNext() {
        // Returns a copy so callers cannot change the stored bytes.
        return next.clone();
    }

    /**
     * Maps "previous" as a plain string and "next" as standard Base64 text of the PKCS#7 bytes.
     */
    static class GsonAdapter implements JsonDeserializer<CertificateAndCertificateChainRequest>,
            JsonSerializer<CertificateAndCertificateChainRequest> {
        static final String PREVIOUS_KEY = "previous";

        static final String NEXT_KEY = "next";

        @Override
        public CertificateAndCertificateChainRequest deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Both keys must be present; a missing one gives a null element and getAsString then
            // throws NullPointerException.
            String previous = jsonObject.get(PREVIOUS_KEY).getAsString();
            // Uses the basic Base64 decoder, so URL-safe or MIME line-wrapped text is rejected
            // with IllegalArgumentException.
            byte[] next = Base64.getDecoder().decode(jsonObject.get(NEXT_KEY).getAsString().getBytes(StandardCharsets.UTF_8));

            return new CertificateAndCertificateChainRequest(previous, next);
        }

        @Override
        public JsonElement serialize(CertificateAndCertificateChainRequest certificateAndCertificateChainRequest, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(PREVIOUS_KEY, certificateAndCertificateChainRequest.getPrevious());

            // Encoded with the basic Base64 encoder so deserialize can read the value back.
            String next = new String(Base64.getEncoder().encode(certificateAndCertificateChainRequest.getNext()), StandardCharsets.UTF_8);
            jsonObject.addProperty(NEXT_KEY, next);

            return jsonObject;
        }
    }
}
