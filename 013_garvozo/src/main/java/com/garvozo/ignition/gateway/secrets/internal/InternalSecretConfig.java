/*
 * Holds one stored secret as an optional description plus a ciphertext JSON element, converts it
 * to and from JSON through its nested Gson adapter, and builds a JSON schema for editing it. Both
 * the constructor and the ciphertext getter deep-copy the element, so no reference passed in or
 * handed out can change the held value that equals and hashCode depend on. Schema titles and
 * descriptions are looked up in a resource bundle registered when the class initializes, under
 * keys built from the class name, the capitalized property and a suffix.
 */
package com.garvozo.ignition.gateway.secrets.internal;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.jwe.FlatJsonWebEncryption;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class InternalSecretConfig {
    static {
        // Runs once at class initialization, before any schema is built, so the lookups made by
        // i18n below can resolve this class's keys.
        BundleUtil.get().addBundle(InternalSecretConfig.class);
    }

    public static final String DESCRIPTION_PROP = "description";
    public static final String CIPHERTEXT_PROP = "ciphertext";

    private final String description;
    private final JsonElement ciphertext;

    public InternalSecretConfig(String description, JsonElement ciphertext) {
        this.description = description;
        // A null ciphertext fails here with NullPointerException, so every instance holds an
        // element; the deep copy keeps later edits to the caller's element from altering this
        // config.
        this.ciphertext = Objects.requireNonNull(ciphertext, "ciphertext cannot be null")
            .deepCopy();
    }

    public Optional<String> getDescription() {
        // A null description is reported as empty, which makes the serializer below leave the
        // property out.
        return Optional.ofNullable(description);
    }

    public JsonElement getCiphertext() {
        // Each call returns a fresh copy, so callers may modify the result without touching this
        // config.
        return ciphertext.deepCopy();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        InternalSecretConfig that = (InternalSecretConfig) o;
        return Objects.equals(description, that.description)
            && Objects.equals(ciphertext, that.ciphertext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, ciphertext);
    }

    @Override
    public String toString() {
        return "InternalSecretConfig{"
            + "description='" + description + '\''
            + ", ciphertext=" + ciphertext
            + '}';
    }

    public static class GsonAdapter implements JsonSerializer<InternalSecretConfig>, JsonDeserializer<InternalSecretConfig> {
        @Override
        public InternalSecretConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            // Input that is not a JSON object fails here, before any property is read.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // A missing description becomes null, so a config written without one reads back
            // without one.
            String description = jsonObject.has(DESCRIPTION_PROP)
                ? jsonObject.get(DESCRIPTION_PROP).getAsString()
                : null;

            // A missing ciphertext property yields null here, and the constructor then rejects it
            // with NullPointerException.
            JsonElement ciphertext = jsonObject.get(CIPHERTEXT_PROP);
            return new InternalSecretConfig(description, ciphertext);
        }

        @Override
        public JsonElement serialize(InternalSecretConfig config, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            // The description is written only when present, matching how deserialize treats a
            // missing one.
            config.getDescription().ifPresent(desc -> jsonObject.addProperty(DESCRIPTION_PROP, desc));
            jsonObject.add(CIPHERTEXT_PROP, config.getCiphertext());
            return jsonObject;
        }
    }

    /**
     * Builds the bundle key from three parts; for example i18n("description", "Title") looks up
     * "InternalSecretConfig.Description.Title".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(
            String.format("%s.%s.%s", InternalSecretConfig.class.getSimpleName(), StringUtils.capitalize(property), sub)
        );
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * The ciphertext property starts from the schema of FlatJsonWebEncryption and then replaces
     * its title and description with this class's own text.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(
                DESCRIPTION_PROP,
                (Consumer<SchemaUtil.Builder>) descriptionProp -> descriptionProp
                    .type(JsonType.STRING)
                    .title(title(DESCRIPTION_PROP))
                    .description(description(DESCRIPTION_PROP))
            )
            .property(
                CIPHERTEXT_PROP,
                (Consumer<SchemaUtil.Builder>) ciphertextProp -> ciphertextProp
                    .copy(FlatJsonWebEncryption.getJsonSchema())
                    .title(title(CIPHERTEXT_PROP))
                    .description(description(CIPHERTEXT_PROP))
            )
            .required()
            .build();
    }
}
