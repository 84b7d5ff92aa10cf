// Stands in for com.garvozo.metro.utils.StringUtils of the gateway network library.
package com.garvozo.metro.utils;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
