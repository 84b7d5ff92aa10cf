/*
 * Models a character key as an immutable, ordered list of variants plus a width, and converts it
 * to and from JSON with a variants array and a width. The constructor, and so also of() and the
 * deserializer, checks that an unmodified variant exists. The deserializer turns a failure of that
 * check into a JsonParseException.
 */
package com.garvozo.ignition.common.i18n.keyboard;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A key that types characters: one {@link KeyVariant} per modifier state it supports. The {@link
 * KeyVariant.Modifier#NONE} variant is required.
 */
public final class StandardKey extends Key {

    /**
     * Variants keep the order they were given in. Equality, hashing and JSON all follow that
     * order, so [NONE:a, SHIFT:A] and [SHIFT:A, NONE:a] make unequal keys.
     */
    private final List<KeyVariant> variants;

    public StandardKey(List<KeyVariant> variants, double width) {
        super(width);
        // The copy rejects null entries and keeps later changes to the caller's list out of the
        // key. The check runs on the copy, so it sees exactly what is stored.
        this.variants = List.copyOf(variants);
        if (getVariant(KeyVariant.Modifier.NONE).isEmpty()) {
            throw new IllegalArgumentException("A standard key needs an unmodified variant: " + variants);
        }
    }

    /**
     * A key of standard width from its unmodified, shifted and AltGr texts; a null or empty text leaves that
     * variant out.
     */
    public static StandardKey of(String text, String shiftText, String altGrText) {
        List<KeyVariant> variants = new ArrayList<>(3);
        // The unmodified text is always added, even when empty, so of() always passes the
        // constructor's check. A null text throws NullPointerException in KeyVariant.
        variants.add(new KeyVariant(KeyVariant.Modifier.NONE, text));
        if (shiftText != null && !shiftText.isEmpty()) {
            variants.add(new KeyVariant(KeyVariant.Modifier.SHIFT, shiftText));
        }
        if (altGrText != null && !altGrText.isEmpty()) {
            variants.add(new KeyVariant(KeyVariant.Modifier.ALT_GR, altGrText));
        }
        return new StandardKey(variants, 1.0);
    }

    public List<KeyVariant> getVariants() {
        return variants;
    }

    public Optional<KeyVariant> getVariant(KeyVariant.Modifier modifier) {
        // If two variants share a modifier, the earlier one is returned.
        return variants.stream().filter(v -> v.getModifier() == modifier).findFirst();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof StandardKey that
            && variants.equals(that.variants) && getWidth() == that.getWidth());
    }

    @Override
    public int hashCode() {
        return Objects.hash(variants, getWidth());
    }

    @Override
    public String toString() {
        return variants.toString();
    }

    /**
     * Writes a key as {"variants": [...], "width": 1.0}.
     */
    public static class Serializer implements JsonSerializer<StandardKey>, JsonDeserializer<StandardKey> {

        private static final String VARIANTS = "variants";
        private static final String WIDTH = "width";

        @Override
        public JsonElement serialize(StandardKey src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            JsonArray variants = new JsonArray();
            src.variants.forEach(v -> variants.add(context.serialize(v, KeyVariant.class)));
            object.add(VARIANTS, variants);
            object.addProperty(WIDTH, src.getWidth());
            return object;
        }

        @Override
        public StandardKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            List<KeyVariant> variants = new ArrayList<>();
            for (JsonElement variant : object.getAsJsonArray(VARIANTS)) {
                variants.add(context.deserialize(variant, KeyVariant.class));
            }
            // A key with no width reads as 1.0, the width that of() gives, and serialize always
            // writes the width.
            double width = object.has(WIDTH) ? object.get(WIDTH).getAsDouble() : 1.0;
            try {
                // A list without an unmodified variant, an empty variants array included, is
                // rejected by the constructor and reported as a parse error with the same message.
                return new StandardKey(variants, width);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage(), e);
            }
        }
    }
}
