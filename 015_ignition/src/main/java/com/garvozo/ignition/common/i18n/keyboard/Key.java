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
 * A key of an on-screen keyboard layout: either a {@link StandardKey} that types characters, or a function key
 * ({@link Function}) such as backspace or shift. A key's width is relative to a standard key (1.0).
 */
public abstract class Key {

    /**
     * Relative to a standard key at 1.0; for example, 2.0 is twice as wide.
     */
    private final double width;

    protected Key(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    /**
     * What a function key does.
     */
    public enum Function {
        BACKSPACE, TAB, ENTER, SHIFT, CAPS_LOCK, ALT_GR, SPACE, LEFT, RIGHT
    }

    /**
     * @return a function key of the given width
     */
    public static Key function(Function function, double width) {
        return new FunctionKey(function, width);
    }

    /**
     * A key that does something other than typing a character.
     */
    public static final class FunctionKey extends Key {
        private final Function function;

        public FunctionKey(Function function, double width) {
            super(width);
            this.function = function;
        }

        public Function getFunction() {
            return function;
        }

        @Override
        public boolean equals(Object o) {
            // Widths must match exactly, by ==, not within a tolerance.
            return this == o || (o instanceof FunctionKey that
                && function == that.function && getWidth() == that.getWidth());
        }

        @Override
        public int hashCode() {
            return Objects.hash(function, getWidth());
        }

        @Override
        public String toString() {
            // Shows only the function, not the width.
            return function.name();
        }
    }

    /**
     * Writes a key as a JSON object: {"function": "SHIFT", "width": 2.0} for a function key; a standard key is
     * written by {@link StandardKey.Serializer}.
     */
    public static class Serializer implements JsonSerializer<Key>, JsonDeserializer<Key> {

        static final String FUNCTION = "function";
        static final String WIDTH = "width";

        @Override
        public JsonElement serialize(Key src, Type typeOfSrc, JsonSerializationContext context) {
            // Anything that is not a StandardKey must be a FunctionKey for the cast below.
            if (src instanceof StandardKey standardKey) {
                // Naming StandardKey.class rather than Key keeps Gson from calling this serializer
                // again.
                return context.serialize(standardKey, StandardKey.class);
            }
            FunctionKey functionKey = (FunctionKey) src;
            JsonObject object = new JsonObject();
            object.addProperty(FUNCTION, functionKey.getFunction().name());
            object.addProperty(WIDTH, functionKey.getWidth());
            return object;
        }

        @Override
        public Key deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // Only the "function" property decides the kind; objects without it are read as
            // standard keys.
            if (!object.has(FUNCTION)) {
                return context.deserialize(json, StandardKey.class);
            }
            try {
                // Case is ignored, so "shift" also parses. An unknown name makes valueOf throw,
                // and that is reported as a JsonParseException.
                Function function = Function.valueOf(object.get(FUNCTION).getAsString().toUpperCase(Locale.ROOT));
                // A missing width means a standard-size key.
                double width = object.has(WIDTH) ? object.get(WIDTH).getAsDouble() : 1.0;
                return new FunctionKey(function, width);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown key function: " + object.get(FUNCTION), e);
            }
        }
    }
}
