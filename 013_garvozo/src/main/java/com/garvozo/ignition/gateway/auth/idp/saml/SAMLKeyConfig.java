/*
 * Wraps a public key for SAML settings as an algorithm name plus a base64 X.509
 * (SubjectPublicKeyInfo) encoding, and decodes it into a Key on first use, caching the result.
 * equals and hashCode use only alg and key, so the cache never affects comparisons. getJsonSchema
 * describes an object with two required string properties, the key marked as base64 and
 * non-secret. GsonAdapter reads and writes that same two-property object, and fromKey builds a
 * config from an existing Key.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class SAMLKeyConfig {

    static {
        BundleUtil.get().addBundle(SAMLKeyConfig.class);
    }

    /**
     * JSON property names used by the schema; they match the adapter's own constants.
     */
    private static final String ALG_PROP = "alg";
    private static final String KEY_PROP = "key";

    private final String alg;
    private final String key;

    /**
     * Cached result of decodeKey; null until toKey runs, unless supplied by a constructor or
     * fromKey.
     */
    private Key decoded;

    public SAMLKeyConfig(String alg, String key) {
        this(alg, key, null);
    }

    public SAMLKeyConfig(String alg, String key, Key decoded) {
        this.alg = Objects.requireNonNull(alg, "alg cannot be null");
        this.key = Objects.requireNonNull(key, "key cannot be null");
        this.decoded = decoded;
    }

    private static String i18n(String property, String sub) {
        // Capitalizes the property, so i18n("alg", "Title") looks up "SAMLKeyConfig.Alg.Title".
        return BundleUtil.i18n(String.format("%s.%s.%s", SAMLKeyConfig.class.getSimpleName(), StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Both properties are marked required, so the schema rejects an object missing either alg or
     * key.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property(
                        ALG_PROP,
                        (Consumer<SchemaUtil.Builder>) algSchema -> algSchema
                                .type(JsonType.STRING)
                                .title(title(ALG_PROP))
                                .description(description(ALG_PROP))
                ).required()
                .property(
                        KEY_PROP,
                        (Consumer<SchemaUtil.Builder>) keySchema -> keySchema
                                .type(JsonType.STRING)
                                .contentEncoding("base64")
                                .title(title(KEY_PROP))
                                .description(description(KEY_PROP))
                                .nonSecret(true)
                ).required()
                .build();
    }

    public String getAlg() {
        return alg;
    }

    public String getKey() {
        return key;
    }

    /**
     * alg must be a KeyFactory algorithm name such as "RSA" or "EC". Because the bytes are read as
     * X509EncodedKeySpec and passed to generatePublic, only public keys decode.
     */
    private Key decodeKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
        String encodedKey = getKey();
        byte[] decodedKey = Base64.getDecoder().decode(encodedKey);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance(alg);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Decodes once and then returns the stored Key on every later call.
     */
    public Key toKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
        if (decoded == null)
            decoded = decodeKey();

        return decoded;
    }

    /**
     * For a public key, getEncoded gives the X.509 form that decodeKey expects; the Key itself is
     * kept as the cache, so toKey returns it without decoding.
     */
    static SAMLKeyConfig fromKey(Key key) {
        String alg = key.getAlgorithm();
        byte[] decodedKey = key.getEncoded();
        String encodedKey = Base64.getEncoder().encodeToString(decodedKey);

        return new SAMLKeyConfig(alg, encodedKey, key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SAMLKeyConfig that = (SAMLKeyConfig) o;
        // Two configs with the same algorithm and base64 text are equal even if only one has a
        // decoded key cached.
        return Objects.equals(alg, that.alg) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alg, key);
    }

    @Override
    public String toString() {
        return "SAMLKeyConfig{alg='" + alg + "', key='" + key + "'}";
    }

    public static class GsonAdapter implements JsonDeserializer<SAMLKeyConfig>,
                                               JsonSerializer<SAMLKeyConfig> {

        /**
         * Repeat the outer class's property names, so JSON written here matches the schema.
         */
        private static final String ALG = "alg";
        private static final String KEY = "key";

        @Override
        public SAMLKeyConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // Both properties are read through ConfigUtils.readRequiredProperty and converted with
            // getAsString; a missing or null value fails the constructor's non-null check at the
            // latest.
            String alg = ConfigUtils.readRequiredProperty(jsonElement, ALG, JsonElement::getAsString);
            String key = ConfigUtils.readRequiredProperty(jsonElement, KEY, JsonElement::getAsString);
            return new SAMLKeyConfig(alg, key);
        }

        @Override
        public JsonElement serialize(SAMLKeyConfig samlKeyConfig, Type type, JsonSerializationContext jsonSerializationContext) {
            // Writes a flat object such as {"alg":"RSA","key":"<base64>"}, the same shape
            // deserialize reads back.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ALG, samlKeyConfig.getAlg());
            jsonObject.addProperty(KEY, samlKeyConfig.getKey());
            return jsonObject;
        }
    }
}
