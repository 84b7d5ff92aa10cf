/*
 * Extends jose4j's JsonWebSignature as the signed message envelope of the leased protocol. Public
 * setters rebuild an envelope from its three base64url parts, and the license key is read and
 * written as the "lic" header. GsonAdapter converts between an envelope and the flattened JSON
 * form with protected, payload and signature strings. PrettyJsonSerializer produces a readable
 * view with the header and payload decoded into nested JSON.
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
import org.jose4j.lang.JoseException;

public class SignedEnvelope extends JsonWebSignature {

    @Override
    public String getEncodedHeader() {
        return super.getEncodedHeader();
    }

    @Override
    public void setEncodedHeader(String encodedHeader) throws JoseException {
        super.setEncodedHeader(encodedHeader);
    }

    public void setEncodedSignature(String encodedSignature) {
        // The incoming text is base64url; it is decoded with the inherited base64url helper
        // because the superclass setter takes raw signature bytes.
        var signature = base64url.base64UrlDecode(encodedSignature);
        super.setSignature(signature);
    }

    public Optional<String> getLicenseKey() {
        return this.getOptionalHeader("lic");
    }

    /**
     * Stored as the "lic" header, which getLicenseKey reads back.
     */
    public void setLicenseKey(String licenseKey) {
        this.setHeader("lic", licenseKey);
    }

    /**
     * Empty when name is null or when getHeader returns null for that name; otherwise it wraps the
     * header value.
     */
    public Optional<String> getOptionalHeader(String name) {
        return Optional.ofNullable(name)
            .map(this::getHeader);
    }

    public static class GsonAdapter implements JsonSerializer<SignedEnvelope>, JsonDeserializer<SignedEnvelope> {

        private static final String PROTECTED = "protected";
        private static final String PAYLOAD = "payload";
        private static final String SIGNATURE = "signature";

        @Override
        public SignedEnvelope deserialize(JsonElement json,
                                          Type typeOfT,
                                          JsonDeserializationContext context) {

            // getAsJsonObject throws if the element is not a JSON object, for example a bare
            // string.
            var jsonObject = json.getAsJsonObject();

            LeasedActivationGson.checkRequiredProperties(jsonObject, PROTECTED, PAYLOAD, SIGNATURE);

            var protectedHeader = jsonObject.get(PROTECTED).getAsString();
            var payload = jsonObject.get(PAYLOAD).getAsString();
            var signature = jsonObject.get(SIGNATURE).getAsString();

            var signedEnvelope = new SignedEnvelope();

            // The header is set first and is the only step here that throws a checked
            // JoseException. It is rethrown as JsonParseException so Gson callers see a single
            // failure type.
            try {
                signedEnvelope.setEncodedHeader(protectedHeader);
            }
            catch (JoseException e) {
                throw new JsonParseException(e);
            }

            signedEnvelope.setEncodedPayload(payload);
            signedEnvelope.setEncodedSignature(signature);

            return signedEnvelope;
        }

        @Override
        public JsonElement serialize(SignedEnvelope src,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {

            var jsonObject = new JsonObject();

            // Writes the encoded forms the envelope currently holds; nothing is signed or verified
            // during serialization.
            var protectedHeader = src.getEncodedHeader();
            var payload = src.getEncodedPayload();
            var signature = src.getEncodedSignature();

            jsonObject.addProperty(PROTECTED, protectedHeader);
            jsonObject.addProperty(PAYLOAD, payload);
            jsonObject.addProperty(SIGNATURE, signature);

            return jsonObject;
        }
    }

    public static class PrettyJsonSerializer implements JsonSerializer<SignedEnvelope> {

        @Override
        public JsonElement serialize(SignedEnvelope src,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {

            // The header and payload are decoded into nested JSON so they can be read directly,
            // while the signature stays base64url because it is binary. The payload is
            // base64url-decoded, read as UTF-8 and parsed as JSON, so a payload that is not JSON
            // text makes this serializer fail.
            var headers = src.getHeaders().getFullHeaderAsJsonString();

            var headersJsonElement = JsonParser.parseString(headers);

            var encodedPayload = src.getEncodedPayload();

            var payload = new String(Base64.getUrlDecoder().decode(encodedPayload), StandardCharsets.UTF_8);

            var signature = src.getEncodedSignature();

            var payloadJsonElement = JsonParser.parseString(payload);

            var jsonObject = new JsonObject();

            jsonObject.add("header", headersJsonElement);
            jsonObject.add("payload", payloadJsonElement);
            jsonObject.addProperty("signature", signature);

            return jsonObject;
        }

    }

}
