/*
 * Describes a launch-related JVM system property: it captures the property's value once, when the
 * object is built, and turns a value back into -D command-line arguments. Each subclass resolves
 * its value inside its call to the super constructor and, where its type needs it, overrides the
 * formatting. A property may have a legacy key. Reading prefers the main key and falls back to the
 * legacy one, while formatting emits the same value under both keys. Instances are immutable
 * snapshots, so later System.setProperty calls are not seen.
 */
package com.garvozo.ignition.client.launch.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents a specific system property used by the launch process, including some information about it.
 */
public abstract class LaunchSysProp<T> {

    /**
     * Package-private, so only the nested subclasses and code in this package create properties; a
     * null value means the property was absent, or unusable when read.
     */
    LaunchSysProp(@NonNull String key, @Nullable String legacyKey, @Nullable T value) {
        this.key = key;
        this.value = value;
        this.legacyKey = legacyKey;
    }

    protected final String key;
    protected final T value;
    protected final String legacyKey;

    public @NonNull String key() {
        return key;
    }

    public @Nullable T value() {
        return value;
    }

    /**
     * Uses only the value captured at construction and never re-reads system properties, so a
     * property set after construction still yields the default.
     */
    public @NonNull T valueOr(@NonNull T defaultValue) {
        return Objects.requireNonNullElse(value, defaultValue);
    }

    public @NonNull Set<String> toDProps() {
        if (value == null) {
            return Collections.emptySet();
        }
        return toDPropsWith(value);
    }

    /**
     * Formats the given value rather than the captured one, which lets callers forward values from
     * elsewhere. For example, key ignition.scope with legacy key javaws.sr.scope and value A gives
     * "-Dignition.scope=A" and "-Djavaws.sr.scope=A", in no fixed order because the result is a
     * HashSet.
     */
    public @NonNull Set<String> toDPropsWith(@Nullable T value) {
        if (value == null) {
            return Collections.emptySet();
        }
        Set<String> arguments = new HashSet<>();
        arguments.add(String.format("-D%s=%s", key, value));
        if (legacyKey != null) {
            arguments.add(String.format("-D%s=%s", legacyKey, value));
        }
        return arguments;
    }

    public static class StringLaunchSysProp extends LaunchSysProp<String> {
        StringLaunchSysProp(@NonNull String key) {
            super(key, null, get(key, null));
        }

        StringLaunchSysProp(@NonNull String key, @NonNull String legacyKey) {
            super(key, legacyKey, get(key, legacyKey));
        }

        /**
         * The separator is a regular expression, as String.split treats it, and trailing empty
         * pieces are dropped: "a,b,," with "," gives [a, b].
         */
        public @NonNull List<String> getValue(@NonNull String separator) {
            if (value == null || value.isBlank()) {
                return Collections.emptyList();
            }
            return Arrays.stream(value.split(separator)).collect(Collectors.toList());
        }

        /**
         * Blank values count as unset, so a blank main key still falls back to the legacy key: key
         * "  " with legacy "x" returns "x".
         */
        private static @Nullable String get(String key, @Nullable String legacyKey) {
            String value = java.lang.System.getProperty(key);
            String legacyValue = legacyKey == null ? null : java.lang.System.getProperty(legacyKey);

            if (value != null && !value.isBlank()) {
                return value;
            } else if (legacyValue != null && !legacyValue.isBlank()) {
                return legacyValue;
            } else {
                return null;
            }
        }
    }

    public static class SequenceLaunchSysProp extends LaunchSysProp<List<String>> {
        SequenceLaunchSysProp(@NonNull String key, @Nullable String legacyKey) {
            super(key, legacyKey, readSystemProperties(key, legacyKey));
        }

        @Override
        public @NonNull Set<String> toDProps() {
            // Unlike the base class, an empty list is also treated as unset, so no arguments are
            // produced for it.
            if (value == null || value.isEmpty()) {
                return Collections.emptySet();
            }
            return toDPropsWith(value);
        }

        @Override
        public @NonNull Set<String> toDPropsWith(List<String> values) {
            if (values == null || values.isEmpty()) {
                return Collections.emptySet();
            }
            Set<String> arguments = new HashSet<>();
            int i = 0;
            for (String value : values) {
                if (legacyKey != null) {
                    // The legacy entry uses i before the increment on the next line, so both keys
                    // share an index: ["a", "b"] gives key.0=a, legacy.0=a, key.1=b and
                    // legacy.1=b.
                    arguments.add(String.format("-D%s.%d=%s", legacyKey, i, value));
                }
                arguments.add(String.format("-D%s.%d=%s", key, i++, value));
            }
            return arguments;
        }

        /**
         * Reads key.0, key.1 and so on until the first index with no value under either key. With
         * only .0 and .2 set, only the .0 value is returned, and with nothing set the list is
         * empty rather than null.
         */
        private static List<String> readSystemProperties(@NonNull String key, @Nullable String legacyKey) {
            List<String> values = new ArrayList<>();
            int index = 0;
            String indexedValue;
            do {
                String strIndex = "." + index++;
                if (legacyKey != null) {
                    indexedValue = java.lang.System.getProperty(key + strIndex, java.lang.System.getProperty(legacyKey + strIndex));
                } else {
                    indexedValue = java.lang.System.getProperty(key + strIndex);
                }
                if (indexedValue != null) {
                    values.add(indexedValue);
                }
            } while (indexedValue != null);
            return values;
        }
    }

    public static class LaunchSysPropWithJvm extends LaunchSysProp<String> {
        LaunchSysPropWithJvm(@NonNull String key, @NonNull String legacyKey, UnaryOperator<String> jvmPropTransformer) {
            // Blank values are not filtered here: an empty string under the main key is kept and
            // hides the legacy value.
            super(key, legacyKey, System.getProperty(key, System.getProperty(legacyKey)));
            this.jvmPropTransformer = jvmPropTransformer;
        }

        private final UnaryOperator<String> jvmPropTransformer;

        @Override
        public @NonNull Set<String> toDPropsWith(@Nullable String value) {
            if (value == null) {
                return Collections.emptySet();
            }

            Set<String> arguments = new HashSet<>();
            arguments.add(String.format("-D%s=%s", key, value));
            if (legacyKey != null) {
                arguments.add(String.format("-D%s=%s", legacyKey, value));
            }
            // The transformer's output is added as a raw JVM option rather than a -D pair, for
            // example "-Xmx" + "2g" giving "-Xmx2g".
            arguments.add(jvmPropTransformer.apply(value));
            return arguments;
        }
    }

    public static class IntLaunchSysProp extends LaunchSysProp<Integer> {
        IntLaunchSysProp(@NonNull String key, @NonNull String legacyKey) {
            super(key, legacyKey, get(key, legacyKey));
        }

        private static @Nullable Integer get(String key, String legacyKey) {
            try {
                // Integer.getInteger returns its default when a property is missing or fails
                // Integer.decode, so an unparseable main key falls back to the legacy value, and
                // hex such as "0x10" is accepted.
                return Integer.getInteger(key, Integer.getInteger(legacyKey, null));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class LongLaunchSysProp extends LaunchSysProp<Long> {
        LongLaunchSysProp(@NonNull String key, @NonNull String legacyKey) {
            super(key, legacyKey, get(key, legacyKey));
        }

        /**
         * This primitive overload unboxes the result, so callers get a long without handling null.
         */
        public long valueOr(long defaultValue) {
            return Objects.requireNonNullElse(value, defaultValue);
        }

        private static @Nullable Long get(String key, String legacyKey) {
            try {
                return Long.getLong(key, Long.getLong(legacyKey, null));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class BooleanLaunchSysProp extends LaunchSysProp<Boolean> {
        BooleanLaunchSysProp(@NonNull String key) {
            super(key, null, get(key));
        }

        public boolean valueOr(boolean defaultValue) {
            return Objects.requireNonNullElse(value, defaultValue);
        }

        private static @Nullable Boolean get(String key) {
            // An absent key yields null. A present key yields true only for "true" in any case,
            // and any other text, including an empty string, yields false.
            if (java.lang.System.getProperties().containsKey(key)) {
                return Boolean.getBoolean(key);
            }
            return null;
        }
    }
}
