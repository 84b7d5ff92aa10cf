/*
 * Wraps an adapter name and gives it a sanitized form. The first character becomes '_' unless it
 * is an ASCII letter or '_', and each later character becomes '_' unless it is an ASCII letter,
 * digit or '_'. toString() returns the sanitized form, while equals, hashCode and compareTo use
 * its Locale.ROOT lowercase, so "My-IdP" and "my_idp" count as the same name. Both forms are
 * computed on first use and then cached.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

@Deprecated(since = "8.3.0", forRemoval = true)
public class IdpAdapterName implements Comparable<IdpAdapterName> {

    private static final Pattern NAME_BAD_FIRST_CHAR = Pattern.compile("[^A-Za-z_]");
    private static final Pattern NAME_BAD_REMAINING_CHARS = Pattern.compile("[^A-Za-z0-9_]");

    private final String name;
    private final Supplier<String> sanitized;
    private final Supplier<String> lower;

    /**
     * Construct an instance.
     * To construct one, use {@link #of(String)}.
     */
    private IdpAdapterName(@NonNull String name) {
        this.name = name;
        sanitized = Suppliers.memoize(this::sanitize);
        // Built on top of sanitized, so lowering reuses the cached string. Locale.ROOT keeps the
        // result independent of the default locale.
        lower = Suppliers.memoize(Suppliers.compose(s -> StringUtils.lowerCase(s, Locale.ROOT), sanitized));
    }

    public @NonNull String getName() {
        return name;
    }

    private @NonNull String sanitize() {
        if (name.isEmpty()) {
            return name;
        }

        // The first character is handled separately because it may not be a digit: "1abc" becomes
        // "_abc", while "a1bc" is unchanged.
        String firstChar = name.substring(0, 1);
        firstChar = RegExUtils.replaceAll(
            firstChar,
            NAME_BAD_FIRST_CHAR,
            "_");

        // A one-character name is just its checked first character; for example, "-" gives "_".
        if (name.length() < 2) {
            return firstChar;
        }

        String remaining = name.substring(1);
        remaining = RegExUtils.replaceAll(
            remaining,
            NAME_BAD_REMAINING_CHARS,
            "_");

        return firstChar + remaining;
    }

    /**
     * Construct an instance; the name is sanitized lazily on first use.
     */
    public static @NonNull IdpAdapterName of(@NonNull String name) {
        return new IdpAdapterName(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IdpAdapterName that = (IdpAdapterName) o;
        return Objects.equals(lower.get(), that.lower.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(lower.get());
    }

    /**
     * Return the sanitized string.
     */
    @Override
    public String toString() {
        return sanitized.get();
    }

    @Override
    public int compareTo(@NonNull IdpAdapterName that) {
        String thisLower = this.lower.get();
        String thatLower = that.lower.get();
        // Sanitized names contain only ASCII letters, digits and '_', and both strings are already
        // lowercase. This ordering therefore returns 0 exactly when equals is true.
        return StringUtils.compareIgnoreCase(thisLower, thatLower);
    }
}
