package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Represents the name of an IdP Adapter.
 */
public class IdpAdapterName implements Comparable<IdpAdapterName> {

    /**
     * The first character may not be a digit; the rest may be letters, digits or underscores.
     */
    private static final Pattern NAME_BAD_FIRST_CHAR = Pattern.compile("[^A-Za-z_]");
    private static final Pattern NAME_BAD_REMAINING_CHARS = Pattern.compile("[^A-Za-z0-9_]");

    private final String name;
    /**
     * Sanitized and lowercase forms are computed lazily once and cached.
     */
    private final Supplier<String> sanitized;
    private final Supplier<String> lower;

    private IdpAdapterName(@Nonnull String name) {
        this.name = name;
        this.sanitized = Suppliers.memoize(this::sanitize);
        lower = Suppliers.memoize(Suppliers.compose(s -> StringUtils.lowerCase(s, Locale.ROOT), this.sanitized));
    }

    /**
     * Return the exact name with no changes or modifications to the string.
     *
     * @return the exact name of the IdP Adapter with no changes.
     */
    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    private String sanitize() {
        // An empty name stays empty.
        if (name.length() < 1) {
            return name;
        }
        // Each disallowed character becomes one underscore, so the length never changes: "9a-b"
        // becomes "_a_b".
        String firstChar = name.substring(0, 1);
        firstChar = RegExUtils.replaceAll(firstChar, NAME_BAD_FIRST_CHAR, "_");
        if (name.length() < 2) {
            return firstChar;
        }
        String remaining = name.substring(1);
        remaining = RegExUtils.replaceAll(remaining, NAME_BAD_REMAINING_CHARS, "_");
        return firstChar + remaining;
    }

    /**
     * Returns a new IdpAdapterName object with the given name.
     *
     * @return a new IdpAdapterName object
     */
    @Nonnull
    public static IdpAdapterName of(@Nonnull String name) {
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
        // Compares lowercase sanitized forms, so "My-Idp" equals "my_idp"; hashCode uses the same
        // value to stay consistent.
        return Objects.equals(lower.get(), that.lower.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(lower.get());
    }

    /**
     * Returns a sanitized version of the name.
     *
     * @return a sanitized version of the name
     */
    @Override
    public String toString() {
        return sanitized.get();
    }

    /**
     * Compares the lowercase versions of the IdP Adapter name,
     * to numerically map the distance between both items lexicographically
     * and help with sorting.
     *
     * @param that the object to compare these values with
     * @return the lexicographical distance between the lowercase names of both objects
     */
    @Override
    public int compareTo(@Nonnull IdpAdapterName that) {
        String thisLower = lower.get();
        String thatLower = that.lower.get();
        // Both sides are already lowercase, so ignoring case again changes nothing, and the order
        // stays consistent with equals.
        return StringUtils.compareIgnoreCase(thisLower, thatLower);
    }
}
