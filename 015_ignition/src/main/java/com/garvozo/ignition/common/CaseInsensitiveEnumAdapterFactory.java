/*
 * Gives Gson an adapter for each concrete enum type and declines every other type. Reading skips a
 * JSON null, then compares the text with each constant's name, ignoring case. Text that matches no
 * constant is an error, not a null. Writing does not depend on case: a null value is written as
 * JSON null, and any other value as its exact name.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.TypeAdapter;
import com.garvozo.ignition.common.gson.TypeAdapterFactory;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.gson.stream.JsonReader;
import com.garvozo.ignition.common.gson.stream.JsonToken;
import com.garvozo.ignition.common.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Makes Gson read enum constants whatever their letter case, so "STICKY", "sticky" and "Sticky"
 * all read as {@code Sticky}. Constants are written by their name.
 */
public class CaseInsensitiveEnumAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Returning null lets Gson ask its other factories. Enum itself is excluded because it
        // declares no constants to search.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // A constant with a body is an anonymous subclass; its declaring enum holds the constants.
        Class<?> enumClass = rawType.isEnum() ? rawType : rawType.getSuperclass();
        // The raw cast is needed because enumClass is only known as Class<?> here.
        return (TypeAdapter<T>) new EnumAdapter(enumClass);
    }

    private static final class EnumAdapter<E extends Enum<E>> extends TypeAdapter<E> {

        private final Class<E> enumClass;

        private EnumAdapter(Class<E> enumClass) {
            this.enumClass = enumClass;
        }

        @Override
        public void write(JsonWriter out, E value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.name());
            }
        }

        @Override
        public E read(JsonReader in) throws IOException {
            // The null token must be consumed, or the reader would stay stuck on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            // Constants are searched in declaration order and the first match wins: if both "A"
            // and "a" were declared, the text "a" would give whichever comes first.
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            // Input that matches nothing fails the whole parse rather than quietly becoming null.
            throw new JsonParseException("'" + text + "' is not a constant of " + enumClass.getName());
        }
    }
}
