/*
 * Describes one typed JVM system property and reads it on demand. getValueOrNull looks up the main
 * key, falls back to the migration key, and converts the text through the subclass's convert, or
 * returns the default when neither key is set. The static factories build anonymous subclasses for
 * String, Boolean, Integer, Long, Float and Double. Their getValue never returns null, falling
 * back to "", false or zero when there is no value and no default. The numeric getValue methods go
 * through parseNumSafe, so malformed text gives the default instead of a NumberFormatException.
 * The property is read again on every call, so later System.setProperty changes are picked up.
 */
package com.garvozo.ignition.common;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class SystemProp<T> {

    public final String key;
    final @Nullable String migrationKey; // fallback key to try when the main key isn't set
    public final String descriptionKey;
    final Class<T> clazz;
    /**
     * Returned by getValueOrNull when neither key is set, and used by parseNumSafe when parsing
     * fails.
     */
    public final @Nullable T defaultValue;

    public SystemProp(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        Class<T> clazz,
        @Nullable T defaultValue
    ) {
        this.key = key;
        this.migrationKey = migrationKey;
        this.descriptionKey = descriptionKey;
        this.clazz = clazz;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    /**
     * Converts the raw system property string to type T.
     *
     * @return value equivalent but converted to Type T
     */
    abstract T convert(String value);

    public abstract @NonNull T getValue();

    /**
     * Any exception from convert propagates here; the numeric subclasses catch it in parseNumSafe.
     */
    public @Nullable T getValueOrNull() {
        String str = System.getProperty(key);
        // The migration key is read only when the main key is absent, so an empty string under the
        // main key still wins.
        if(str == null && migrationKey != null)
            str = System.getProperty(migrationKey);

        return str != null ? convert(str) : defaultValue;
    }

    public static SystemProp<String> forString(String key, String descriptionKey) {
        return forString(key, null, descriptionKey);
    }

    public static SystemProp<String> forString(String key, @Nullable String migrationKey, String descriptionKey) {
        return forString(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<String> forString(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable String defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, String.class, defaultValue) {
            @Override
            String convert(String value) {
                return value;
            }

            @Override
            public @NonNull String getValue() {
                String str = getValueOrNull();
                // Gives "" when neither key is set and there is no default.
                if (str == null)
                    str = this.defaultValue != null ? this.defaultValue : "";

                return str;
            }
        };
    }

    public static SystemProp<Boolean> forBoolean(String key, String descriptionKey) {
        return forBoolean(key, null, descriptionKey);
    }

    public static SystemProp<Boolean> forBoolean(String key, @Nullable String migrationKey, String descriptionKey) {
        return forBoolean(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<Boolean> forBoolean(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable Boolean defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, Boolean.class, defaultValue) {
            @Override
            Boolean convert(String value) {
                // Boolean.valueOf never throws: only "true", in any case, gives true, and text
                // such as "yes" or "1" gives false.
                return Boolean.valueOf(value);
            }

            @Override
            public @NonNull Boolean getValue() {
                Boolean bool = getValueOrNull();
                if (bool == null)
                    bool = this.defaultValue != null && this.defaultValue;

                return bool;
            }
        };
    }

    public static SystemProp<Integer> forInteger(String key, String descriptionKey) {
        return forInteger(key, null, descriptionKey);
    }

    public static SystemProp<Integer> forInteger(String key, @Nullable String migrationKey, String descriptionKey) {
        return forInteger(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<Integer> forInteger(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable Integer defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, Integer.class, defaultValue) {
            @Override
            Integer convert(String value) {
                // Text such as "abc", or "3000000000", which is outside the int range, throws
                // NumberFormatException, and parseNumSafe catches it.
                return Integer.valueOf(value);
            }

            @Override
            public @NonNull Integer getValue() {
                Integer val = parseNumSafe(this);
                // With no value and no default, the result is 0.
                return val != null ? val : 0;
            }
        };
    }

    public static SystemProp<Long> forLong(String key, String descriptionKey) {
        return forLong(key, null, descriptionKey);
    }

    public static SystemProp<Long> forLong(String key, @Nullable String migrationKey, String descriptionKey) {
        return forLong(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<Long> forLong(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable Long defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, Long.class, defaultValue) {
            @Override
            Long convert(String value) {
                return Long.valueOf(value);
            }

            @Override
            public @NonNull Long getValue() {
                Long val = parseNumSafe(this);
                // With no value and no default, the result is 0L.
                return val != null ? val : 0L;
            }
        };
    }

    public static SystemProp<Float> forFloat(String key, String descriptionKey) {
        return forFloat(key, null, descriptionKey);
    }

    public static SystemProp<Float> forFloat(String key, @Nullable String migrationKey, String descriptionKey) {
        return forFloat(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<Float> forFloat(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable Float defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, Float.class, defaultValue) {
            @Override
            Float convert(String value) {
                return Float.valueOf(value);
            }

            @Override
            public @NonNull Float getValue() {
                Float val = parseNumSafe(this);
                // The int 0 is promoted to float, so the fallback is 0.0f.
                return val != null ? val : 0;
            }
        };
    }

    public static SystemProp<Double> forDouble(String key, String descriptionKey) {
        return forDouble(key, null, descriptionKey);
    }

    public static SystemProp<Double> forDouble(String key, @Nullable String migrationKey, String descriptionKey) {
        return forDouble(key, migrationKey, descriptionKey, null);
    }

    public static SystemProp<Double> forDouble(
        String key,
        @Nullable String migrationKey,
        String descriptionKey,
        @Nullable Double defaultValue
    ) {
        return new SystemProp<>(key, migrationKey, descriptionKey, Double.class, defaultValue) {
            @Override
            Double convert(String value) {
                return Double.valueOf(value);
            }

            @Override
            public @NonNull Double getValue() {
                Double val = parseNumSafe(this);
                // The int 0 is promoted to double, so the fallback is 0.0.
                return val != null ? val : 0;
            }
        };
    }


    /**
     * Reads the property through getValueOrNull and maps a NumberFormatException to the default.
     * For example, "12x" with default 5 gives 5, and "12x" with no default gives null, which the
     * calling getValue turns into zero.
     */
    private static <T extends Number> @Nullable T parseNumSafe(SystemProp<T> prop) {
        T val;
        try {
            val = prop.getValueOrNull();
        }
        catch (NumberFormatException e) {
            // Fall back to the default when the property value can't be parsed.
            val = null;
        }

        // When no key is set, getValueOrNull has already returned the default, so this fallback
        // matters mainly after a parse failure.
        return val != null ? val : prop.defaultValue;
    }
}
