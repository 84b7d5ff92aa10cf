/*
 * Pairs a modifier state with the text a key types under it, and converts such pairs to and from
 * JSON objects holding a modifier name and a text. Both parts are non-null, and equality and
 * hashing use both, so a key's variant list compares by value.
 */
package com.garvozo.ignition.common.i18n.keyboard;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Objects;

/**
 * What a {@link StandardKey} types while a modifier is active, e.g. "A" with {@link Modifier#SHIFT}.
 */
public final class KeyVariant {

    /**
     * The modifier state a variant belongs to.
     */
    public enum Modifier {
        /**
         * These names are written to and read from JSON, and KeyboardLayout.SCHEMA_JSON lists the
         * same three, so a new constant must be added there too.
         */
        NONE, SHIFT, ALT_GR
    }

    private final Modifier modifier;
    private final String text;

    public KeyVariant(Modifier modifier, String text) {
        this.modifier = Objects.requireNonNull(modifier);
        this.text = Objects.requireNonNull(text);
    }

    public Modifier getModifier() {
        return modifier;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof KeyVariant that && modifier == that.modifier && text.equals(that.text));
    }

    @Override
    public int hashCode() {
        return Objects.hash(modifier, text);
    }

    @Override
    public String toString() {
        return modifier + ":" + text;
    }

    /**
     * Writes a variant as {"modifier": "SHIFT", "text": "A"}.
     */
    public static class Serializer implements JsonSerializer<KeyVariant>, JsonDeserializer<KeyVariant> {

        private static final String MODIFIER = "modifier";
        private static final String TEXT = "text";

        @Override
        public JsonElement serialize(KeyVariant src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            // The modifier is written by its constant name, e.g. "ALT_GR", which deserialize reads
            // back.
            object.addProperty(MODIFIER, src.modifier.name());
            object.addProperty(TEXT, src.text);
            return object;
        }

        @Override
        public KeyVariant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            try {
                // Modifier names are upper-cased with Locale.ROOT, so "shift" reads as SHIFT
                // whatever the default locale is. An unknown name makes valueOf throw, and that or
                // any other runtime failure while reading, including the constructor's null
                // checks, is rethrown as JsonParseException carrying the JSON that failed.
                return new KeyVariant(
                    Modifier.valueOf(object.get(MODIFIER).getAsString().toUpperCase(Locale.ROOT)),
                    object.get(TEXT).getAsString());
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid key variant: " + json, e);
            }
        }
    }
}
