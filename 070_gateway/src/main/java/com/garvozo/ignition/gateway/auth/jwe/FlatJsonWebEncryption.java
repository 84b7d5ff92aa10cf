package com.garvozo.ignition.gateway.auth.jwe;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwx.CompactSerializer;
import org.jose4j.lang.JoseException;

/**
 * A representation of a <a href="https://datatracker.ietf.org/doc/html/rfc7516#section-7.2">
 * Flattened JSON Serialized JSON Web Encryption object (JWE)</a>, as defined by RFC 7516 &sect;7.2.
 * <p>
 * Note: <i>flattened JSON Serialization</i> is subtly different from the traditional
 * <a href="https://datatracker.ietf.org/doc/html/rfc7516#section-3.2">
 * JWE JSON Serialization syntax</a>, in that it does not support multiple computed ciphertexts.
 * <p>
 * Unless you specifically need the flattened JSON serialization syntax, {@link JsonWebEncryption}
 * should be used instead.
 *
 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7516#section-7.2">RFC 7516 &sect;7.2</a>
 */
public class FlatJsonWebEncryption {
    private static final String PROTECTED_PROP = "protected";
    private static final String ENCRYPTED_KEY_PROP = "encrypted_key";
    private static final String IV_PROP = "iv";
    private static final String CIPHERTEXT_PROP = "ciphertext";
    private static final String TAG_PROP = "tag";

    /**
     * Shared Gson instance that reads and writes this type in the flattened form of toJsonTree;
     * unknown extra properties such as "header" or "aad" are ignored on read.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(FlatJsonWebEncryption.class, new GsonAdapter())
        .create();

    private final String protectedHeaders;
    private final String encryptedKey;
    private final String iv;
    private final String cipherText;
    private final String tag;

    private FlatJsonWebEncryption(
        String protectedHeaders,
        String encryptedKey,
        String iv,
        String cipherText,
        String tag
    ) {
        // All five members are required, even when empty, so every instance serializes to exactly
        // five compact parts and five JSON properties.
        this.protectedHeaders = Objects.requireNonNull(protectedHeaders, "protectedHeaders cannot be null");
        this.encryptedKey = Objects.requireNonNull(encryptedKey, "encryptedKey cannot be null");
        this.iv = Objects.requireNonNull(iv, "iv cannot be null");
        this.cipherText = Objects.requireNonNull(cipherText, "cipherText cannot be null");
        this.tag = Objects.requireNonNull(tag, "tag cannot be null");
    }

    /**
     * Returns the compact serialization representation of this JWE.
     * <pre>{@code <Base64URL protectedHeaders>.<Base64URL encryptedKey>.<Base64URL iv>.<Base64URL cipherText>.<Base64URL tag>}</pre>
     *
     * @return the compact JWE serialization
     */
    public String toCompactSerialization() {
        return CompactSerializer.serialize(protectedHeaders, encryptedKey, iv, cipherText, tag);
    }

    /**
     * Returns the {@link JsonWebEncryption} instance that corresponds to this object.
     *
     * @return a {@link JsonWebEncryption} instance
     */
    public JsonWebEncryption toJsonWebEncryption() throws JoseException {
        // Round-trips through the compact form, so jose4j does the header parsing; malformed
        // content surfaces here as a JoseException rather than at construction.
        String compactJwe = toCompactSerialization();

        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setCompactSerialization(compactJwe);

        return jwe;
    }

    /**
     * Returns the JSON representation of this JWE.
     * <pre>{@code
     * {
     *   "protected": "<Base64Url protected>",
     *   "encrypted_key": "<Base64Url cek>",
     *   "iv": "<Base64Url iv>",
     *   "ciphertext": "<Base64Url ciphertext>",
     *   "tag": "<Base64Url tag>
     * }
     * }</pre>
     *
     * @return the flattened JSON serialization
     */
    public JsonElement toJsonTree() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PROTECTED_PROP, protectedHeaders);
        jsonObject.addProperty(ENCRYPTED_KEY_PROP, encryptedKey);
        jsonObject.addProperty(IV_PROP, iv);
        jsonObject.addProperty(CIPHERTEXT_PROP, cipherText);
        jsonObject.addProperty(TAG_PROP, tag);
        return jsonObject;
    }

    /**
     * Creates a {@link FlatJsonWebEncryption} from a compact JWE serialized string.
     *
     * @param compactSerialization the JWE to deserialize
     * @return the parsed JWE
     * @throws IllegalArgumentException if {@code compactSerialization} is not in the expected format
     */
    public static FlatJsonWebEncryption fromCompactSerialization(String compactSerialization) {
        // Compact form splits on '.', so "a.b.c.d.e" yields five parts; any other count means this
        // is not a JWE in compact form (a signed JWS, for example, has three parts).
        String[] parts = CompactSerializer.deserialize(compactSerialization);
        if (parts.length != 5) {
            throw new IllegalArgumentException(String.format(
                "Compact serialization input '%s' has %d parts (expected 5)",
                compactSerialization,
                parts.length
            ));
        }

        // Part order matches the compact layout: protected header, encrypted key, IV, ciphertext,
        // tag. Parts are kept as Base64URL text and are not decoded here.
        return new FlatJsonWebEncryption(
            parts[0],
            parts[1],
            parts[2],
            parts[3],
            parts[4]
        );
    }

    /**
     * Creates a {@link FlatJsonWebEncryption} from a {@link JsonWebEncryption} object.
     *
     * @param jwe a {@link JsonWebEncryption}
     * @return a {@link FlatJsonWebEncryption} representation of input {@code jwe}
     */
    public static FlatJsonWebEncryption fromJsonWebEncryption(JsonWebEncryption jwe) throws JoseException {
        // Relies on jose4j producing the compact form of an already-encrypted object; the result
        // must then split into five parts, or an IllegalArgumentException is thrown.
        String compactJwe = jwe.getCompactSerialization();
        return fromCompactSerialization(compactJwe);
    }

    /**
     * Rejects absent, non-primitive and non-string values with a JsonParseException naming the
     * property. An explicit JSON null fails the primitive check, so no field can ever be null.
     */
    private static String getRequiredStringProp(JsonObject jsonObject, String prop) {
        if (!jsonObject.has(prop)) {
            throw new JsonParseException(String.format("missing required property '%s'", prop));
        }

        JsonElement jsonElement = jsonObject.get(prop);

        if (!jsonElement.isJsonPrimitive()) {
            throw new JsonParseException(String.format(
                "property '%s' is not a JSON primitive value",
                prop
            ));
        }
        JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();

        if (!jsonPrimitive.isString()) {
            throw new JsonParseException(String.format("property '%s' is not a JSON string", prop));
        }

        return jsonPrimitive.getAsString();
    }

    /**
     * Deserializes a {@link FlatJsonWebEncryption} object from a JSON representation. See
     * {@link #toJsonTree()} for the expected format.
     *
     * @param json the input JSON
     * @return a {@link FlatJsonWebEncryption} object
     * @throws JsonParseException if the input JSON does not match the expected format
     */
    public static FlatJsonWebEncryption fromJsonTree(JsonElement json) {
        // A non-object input fails here with the exception Gson raises for a type mismatch, before
        // any property is checked.
        JsonObject jsonObject = json.getAsJsonObject();

        // Properties are read in a fixed order, so with several missing the error names the first
        // of protected, encrypted_key, iv, ciphertext, tag.
        String protectedHeaders = getRequiredStringProp(jsonObject, PROTECTED_PROP);
        String encryptedKey = getRequiredStringProp(jsonObject, ENCRYPTED_KEY_PROP);
        String iv = getRequiredStringProp(jsonObject, IV_PROP);
        String cipherText = getRequiredStringProp(jsonObject, CIPHERTEXT_PROP);
        String tag = getRequiredStringProp(jsonObject, TAG_PROP);

        return new FlatJsonWebEncryption(protectedHeaders, encryptedKey, iv, cipherText, tag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlatJsonWebEncryption that = (FlatJsonWebEncryption) o;
        return Objects.equals(protectedHeaders, that.protectedHeaders)
            && Objects.equals(encryptedKey, that.encryptedKey)
            && Objects.equals(iv, that.iv)
            && Objects.equals(cipherText, that.cipherText)
            && Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protectedHeaders, encryptedKey, iv, cipherText, tag);
    }

    @Override
    public String toString() {
        return "FlatJsonWebEncryption{" +
            "protectedHeaders='" + protectedHeaders + "\'" +
            ", encryptedKey='" + encryptedKey + '\'' +
            ", iv='" + iv + '\'' +
            ", cipherText='" + cipherText + '\'' +
            ", tag='" + tag + '\'' +
            '}';
    }

    /**
     * Delegates both directions to fromJsonTree and toJsonTree, so the JSON format is defined in
     * one place.
     */
    public static class GsonAdapter
        implements JsonSerializer<FlatJsonWebEncryption>, JsonDeserializer<FlatJsonWebEncryption> {

        @Override
        public FlatJsonWebEncryption deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            return FlatJsonWebEncryption.fromJsonTree(jsonElement);
        }

        @Override
        public JsonElement serialize(
            FlatJsonWebEncryption flattenedJsonWebEncryption,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            return flattenedJsonWebEncryption.toJsonTree();
        }
    }

    static {
        // Registers this class's resource bundle once, before any i18n lookup in getJsonSchema.
        BundleUtil.get().addBundle(FlatJsonWebEncryption.class);
    }

    /**
     * Keys are prefixed with the simple class name, e.g. i18n("Title") looks up
     * "FlatJsonWebEncryption.Title".
     */
    private static String i18n(String sub) {
        return BundleUtil.i18n(String.format("%s.%s", FlatJsonWebEncryption.class.getSimpleName(), sub));
    }

    /**
     * Capitalizes the property so "iv" plus "Title" becomes the key
     * "FlatJsonWebEncryption.Iv.Title".
     */
    private static String i18n(String property, String sub) {
        return i18n(String.format("%s.%s", StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Returns a JSON Schema that can be used to validate {@link FlatJsonWebEncryption} JSON objects.
     *
     * @return a JSON object following <a href="https://json-schema.org/draft/2019-09/schema">JSON Schema draft 2019-09 specification</a>.
     */
    public static JsonObject getJsonSchema() {
        // Every property is required, which matches fromJsonTree rejecting any missing field. The
        // schema keys come from the same constants as the JSON reader and writer, so they stay in
        // step.
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .title(i18n("Title"))
            .description(i18n("Description"))
            .property(PROTECTED_PROP, (Consumer<SchemaUtil.Builder>) protectedSchema -> protectedSchema
                .type(JsonType.STRING)
                .title(title(PROTECTED_PROP))
                .description(description(PROTECTED_PROP))
            ).required()
            .property(ENCRYPTED_KEY_PROP, (Consumer<SchemaUtil.Builder>) encryptedKeySchema -> encryptedKeySchema
                .type(JsonType.STRING)
                .title(title("EncryptedKey"))
                .description(description("EncryptedKey"))
                .nonSecret(true)
            ).required()
            .property(IV_PROP, (Consumer<SchemaUtil.Builder>) ivSchema -> ivSchema
                .type(JsonType.STRING)
                .title(title("InitializationVector"))
                .description(description("InitializationVector"))
            ).required()
            .property(CIPHERTEXT_PROP, (Consumer<SchemaUtil.Builder>) ciphertextSchema -> ciphertextSchema
                .type(JsonType.STRING)
                .title(title(CIPHERTEXT_PROP))
                .description(description(CIPHERTEXT_PROP))
            ).required()
            .property(TAG_PROP, (Consumer<SchemaUtil.Builder>) tagSchema -> tagSchema
                .type(JsonType.STRING)
                .title(title("AuthenticationTag"))
                .description(description("AuthenticationTag"))
            ).required()
            .example(JsonParser.parseString(
                """
                {
                    "protected": "eyJhbGciOiJBMjU2S1ciLCJlbmMiOiJBMjU2R0NNIiwiemlwIjoiREVGIn0",
                    "encrypted_key": "KOwMQyhZWnD1K4bv6dQcaxJiX60D5bp44_HUCIUP9VqDg3tgDNGCYA",
                    "iv": "ctEHPYHYFvt-ASle",
                    "ciphertext": "k8VVIw9t7Jc",
                    "tag": "JsQrqtC8LH-YtDTccchMXw"
                }
                """
            ))
            .build();
    }
}
