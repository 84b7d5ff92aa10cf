package com.garvozo.ignition.common.licensing;

import java.io.Serializable;
import java.util.Locale;

/**
 * The key a license is sold under: six letters or digits, written in two groups of three such as {@code ABC-123}.
 * Dashes, surrounding whitespace and case do not matter when a key is read, so {@code " abc123 "} and
 * {@code "ABC-123"} are the same key.
 */
public class CDKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int LENGTH = 6;

    /**
     * The key in its plain form: six upper-case letters or digits, no dash.
     */
    private final String key;

    /**
     * @param key a key as typed, for example {@code "abc-123"}
     * @throws IllegalArgumentException if the text is not six letters or digits once dashes and whitespace are
     *     removed
     */
    public CDKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("A license key is required.");
        }
        // The text is stripped, then every dash is removed wherever it is, then it is upper-cased.
        // Locale.ROOT keeps the result independent of the default locale. " ab-c12-3 " becomes
        // "ABC123".
        String plain = key.strip().replace("-", "").toUpperCase(Locale.ROOT);
        // Length is checked after upper-casing, since upper-casing can change a string's length.
        if (plain.length() != LENGTH) {
            throw new IllegalArgumentException(
                "A license key has " + LENGTH + " letters or digits, not \"" + key.strip() + "\".");
        }
        // Only ASCII A-Z and 0-9 pass. Accented letters and other scripts are rejected even if
        // they upper-case.
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                throw new IllegalArgumentException(
                    "A license key has only letters and digits, not \"" + key.strip() + "\".");
            }
        }
        this.key = plain;
    }

    /**
     * @return the key in its plain form, without the dash, for example {@code ABC123}
     */
    public String getCDKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Keys are compared in plain form, so "abc-123" and "ABC123" are equal.
        return this == o || (o instanceof CDKey that && key.equals(that.key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * @return the key as it is shown, in two groups of three: {@code ABC-123}
     */
    @Override
    public String toString() {
        // Relies on the key always holding exactly six characters: it splits after index 3, so
        // "ABC123" becomes "ABC-123".
        return key.substring(0, LENGTH / 2) + "-" + key.substring(LENGTH / 2);
    }
}
