package com.garvozo.ignition.gateway.cobranding;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * POJO to define a Perspective Co-branding color: a hex color ("#RGB", "#RRGGBB" or "#RRGGBBAA").
 * Only such values are accepted, since the color is written into a CSS rule as it is.
 */
public class BrandColor {

    /**
     * Anchored and limited to exactly 3, 6 or 8 hex digits, so "#RGBA", named colors and anything
     * with other characters never reach the CSS.
     */
    private static final Pattern COLOR_PATTERN =
        Pattern.compile("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    private final String hex;

    private BrandColor(String hex) {
        this.hex = hex;
    }

    /**
     * Returns null for null or blank input; anything that is not a hex color throws
     * IllegalArgumentException. "#FFAA00" and " #ffaa00 " both give "#ffaa00".
     */
    public static BrandColor parseColor(String color) throws IllegalArgumentException {
        if (color == null || color.isBlank()) {
            return null;
        }

        // Whitespace around the color is accepted, but the error message shows the input as it was
        // given.
        String trimmed = color.trim();
        if (!COLOR_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                String.format("Co-branding color is not a hex color such as #RRGGBB. Color: %s", color));
        }

        // Lowercased with Locale.ROOT, so "#FFAA00" and "#ffaa00" are equal and hash alike in any
        // default locale.
        return new BrandColor(trimmed.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(hex, ((BrandColor) o).hex);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hex);
    }

    /**
     * The "#rrggbb" form parseColor reads, used both in CSS and for storage.
     */
    @Override
    public String toString() {
        return hex;
    }
}
