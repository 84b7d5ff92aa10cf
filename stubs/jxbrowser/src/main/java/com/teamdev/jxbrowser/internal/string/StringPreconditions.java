// Stand-in for the engine's string argument checks.
package com.teamdev.jxbrowser.internal.string;

/**
 * Argument checks for strings.
 */
public final class StringPreconditions {

    private StringPreconditions() {
    }

    /**
     * @throws NullPointerException     if the value is null
     * @throws IllegalArgumentException if the value is empty or blank
     */
    public static String checkNotNullEmptyOrBlank(String value) {
        if (value == null) {
            throw new NullPointerException("The value must not be null");
        }
        if (value.isBlank()) {
            throw new IllegalArgumentException("The value must not be empty or blank");
        }
        return value;
    }
}
