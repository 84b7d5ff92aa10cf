/*
 * Holds an image width and height and converts to and from the text form WIDTHxHEIGHT: toString
 * writes that form and parseDimension reads it back, so a value stored as text survives a round
 * trip, for example 192x192. equals and hashCode compare both numbers, so two parsed copies of the
 * same text are equal.
 */
package com.garvozo.ignition.gateway.cobranding;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POJO to define Perspective Co-branding image's dimensions.
 */
public class BrandDimension {

    /**
     * Exactly one lowercase x must split two non-empty parts that contain no x, so 16x16 matches
     * while 16X16, 16x and 1x2x3 do not.
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("^([^x]+)x([^x]+)$");

    private final int width;
    private final int height;

    public BrandDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BrandDimension parseDimension(String dimensions) throws IllegalArgumentException {
        // Null text means no dimension is set and yields null rather than an exception.
        if (dimensions == null) {
            return null;
        }

        Matcher matcher = DIMENSION_PATTERN.matcher(dimensions);
        // The pattern fixes groupCount at 2, so the match alone decides; a part that is not a
        // plain integer, such as ' 16' with its leading space, fails parseInt and becomes an
        // IllegalArgumentException naming that part.
        if (matcher.find() && matcher.groupCount() == 2) {

            String widthGroup = matcher.group(1);
            int width;
            try {
                width = Integer.parseInt(widthGroup);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                    String.format("Co-branding image width could not be parsed. Width: %s", widthGroup), exception);
            }

            String heightGroup = matcher.group(2);
            int height;
            try {
                height = Integer.parseInt(heightGroup);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                    String.format("Co-branding image height could not be parsed. Height: %s", heightGroup), exception);
            }

            return new BrandDimension(width, height);
        }

        throw new IllegalArgumentException(
            String.format("Co-branding image dimensions are not in the correct format. Format: %s", dimensions));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BrandDimension that = (BrandDimension) o;
        return Objects.equals(width, that.width)
            && Objects.equals(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    @Override
    public String toString() {
        return String.format("%dx%d", width, height);
    }
}
