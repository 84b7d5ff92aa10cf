/*
 * Cleans up file names with two precompiled regular expressions, built once when the class is
 * loaded. One removes every character in a fixed table, and the other removes runs of periods. If
 * nothing is left, the caller's fallback is returned instead.
 */
package com.garvozo.ignition.common.util;

import java.util.regex.Pattern;

public class FileNamingHelper {

    private FileNamingHelper() {
        throw new IllegalStateException("Utility class");
    }

    private static final int[] illegalChars = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x22, 0x2A, 0x2F, 0x3A, 0x3C, 0x3E, 0x3F, 0x5C, 0x7C};

    private static final Pattern illegalCharacterPattern;
    private static final Pattern multiplePeriodPattern;

    static {
        StringBuilder sb = new StringBuilder("[");
        for(int illegalChar : illegalChars) {
            // Each code point becomes a two-digit hex escape inside one character class, so the
            // pattern matches any single listed character.
            sb.append(String.format("\\x%02x", illegalChar));
        }
        sb.append("]");
        String regex = sb.toString();
        illegalCharacterPattern = Pattern.compile(regex);
        // A run of two or more periods is removed entirely rather than shortened, so "a..b"
        // becomes "ab".
        multiplePeriodPattern = Pattern.compile("[\\.]{2,}");
    }

    public static String stripIllegalCharacters(String badfileName) {
        return stripIllegalCharacters(badfileName, null);
    }

    public static String stripIllegalCharacters(String badFileName, String fallback) {

        String sanitizedName = illegalCharacterPattern.matcher(badFileName).replaceAll("");

        // Eliminate sequences of multiple periods.
        sanitizedName = multiplePeriodPattern.matcher(sanitizedName).replaceAll("");

        // An input made only of stripped characters ends up empty. It then yields the fallback,
        // which is null for the one-argument overload.
        if(!sanitizedName.isEmpty()) {
            return sanitizedName;
        }
        return fallback;
    }
}
