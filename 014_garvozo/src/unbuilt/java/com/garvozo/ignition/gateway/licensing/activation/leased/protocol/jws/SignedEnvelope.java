/*
 * Extends jose4j's JSON Web Signature class so that the encoded header and signature can be set
 * from, and read into, separate strings, which is what the flattened JSON form with protected,
 * payload and signature members needs. GsonAdapter converts between that form and a
 * SignedEnvelope, and this code makes no verification call. PrettyJsonSerializer instead decodes
 * the header and payload into nested JSON for readable output. A "lic" header carries a license
 * key through getLicenseKey and setLicenseKey.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;

public class SignedEnvelope extends JsonWebSignature {

    // Exposes the encoded header/signature accessors of JsonWebSignature for the Gson adapter.

    @Override
    public String getEncodedHeader() {
        return super.getEncodedHeader();
    }

    @Override
    public void setEncodedHeader(String encoded) throws JoseException {
        super.setEncodedHeader(encoded);
    }

    public void setEncodedSignature(String encoded) {
        // Decodes the base64url text to raw bytes first, because setSignature stores bytes, not
        // encoded text.
        byte[] signature = base64url.base64UrlDecode(encoded);
        super.setSignature(signature);
    }

    public Optional<String> getLicenseKey() {
        return getOptionalHeader("lic");
    }

    public void setLicenseKey(String licenseKey) {
        setHeader("lic", licenseKey);
    }

    public Optional<String> getOptionalHeader(String name) {
        // Optional.map gives an empty result both when name is null and when getHeader returns
        // null for an absent header, so a missing "lic" yields an empty Optional rather than null.
        return Optional.ofNullable(name).map(this::getHeader);
    }

    public static class GsonAdapter
        implements JsonSerializer<SignedEnvelope>, JsonDeserializer<SignedEnvelope> {

        private static final String PROTECTED = "protected";
        private static final String PAYLOAD = "payload";
        private static final String SIGNATURE = "signature";

        public GsonAdapter() {
        }


        @Override
        public SignedEnvelope deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();

            // All three members are checked before any is read; each must hold its
            // compact-serialization string.
            LeasedActivationGson.checkRequiredProperties(jsonObject, PROTECTED, PAYLOAD, SIGNATURE);

            String protectedHeader = jsonObject.get(PROTECTED).getAsString();
            String payload = jsonObject.get(PAYLOAD).getAsString();
            String signature = jsonObject.get(SIGNATURE).getAsString();

            SignedEnvelope signedEnvelope = new SignedEnvelope();

            try {
                // setEncodedHeader throws the checked JoseException, which a JsonDeserializer
                // cannot declare. Wrapping it in JsonParseException lets a malformed header
                // propagate out of deserialize.
                signedEnvelope.setEncodedHeader(protectedHeader);
            }
            catch (JoseException e) {
                // this is considered unchecked
                throw new JsonParseException(e);
            }

            // Payload and signature are stored in the order shown. Nothing here checks the
            // signature against a key, so a caller has to do that separately.
            signedEnvelope.setEncodedPayload(payload);
            signedEnvelope.setEncodedSignature(signature);

            return signedEnvelope;
        }


        @Override
        public JsonElement serialize(SignedEnvelope src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            String protectedHeader = src.getEncodedHeader();
            String payload = src.getEncodedPayload();
            String signature = src.getEncodedSignature();

            jsonObject.addProperty(PROTECTED, protectedHeader);
            jsonObject.addProperty(PAYLOAD, payload);
            jsonObject.addProperty(SIGNATURE, signature);

            return jsonObject;
        }
    }

    public static class PrettyJsonSerializer
        implements JsonSerializer<SignedEnvelope> {

        @Override
        public JsonElement serialize(SignedEnvelope src, Type typeOfSrc, JsonSerializationContext context) {

            // The full header JSON string is parsed back into a tree so that it nests as an object
            // in the output rather than as an escaped string.
            String headersString = src.getHeaders().getFullHeaderAsJsonString();

            JsonElement headers = new JsonParser().parse(headersString);

            String base64EncodedPayload = src.getEncodedPayload();
            // The payload is base64url-decoded and read as UTF-8 so that it can be parsed as JSON
            // below.
            String payloadString = new String(Base64.getUrlDecoder().decode(base64EncodedPayload), StandardCharsets.UTF_8);
            String signature = src.getEncodedSignature();

            JsonElement payload = new JsonParser().parse(payloadString);

            JsonObject result = new JsonObject();

            result.add("header", headers);
            result.add("payload", payload);
            // Only the signature stays in its encoded form, since it is binary and has no JSON
            // structure to show.
            result.addProperty("signature", signature);

            return result;
        }
    }

}
