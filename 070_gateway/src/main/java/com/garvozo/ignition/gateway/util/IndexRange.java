package com.garvozo.ignition.gateway.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * An OPC UA index range: the part of an array value that a write applies to. Each dimension is a
 * single index ("2") or a range ("1:3"); a second dimension, for the columns of a two-dimensional
 * array, follows a comma ("2,0:1"). {@link #getRange()} and {@link #toString()} give the range
 * string as it goes into a write.
 */
public final class IndexRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One dimension: an index, or a lower and higher index separated by a colon.
     */
    private static final Pattern DIMENSION = Pattern.compile("\\d+(:\\d+)?");

    private final String rowRange;
    private final @Nullable String columnRange;

    /**
     * @param rowRange    the range of the first dimension, e.g. "3" or "0:4"
     * @param columnRange the range of the second dimension, or null for a one-dimensional range
     */
    public IndexRange(String rowRange, @Nullable String columnRange) {
        // Unlike parse, the constructor throws on malformed input instead of returning empty.
        if (!isValidDimension(rowRange)) {
            throw new IllegalArgumentException("Invalid index range: " + rowRange);
        }
        if (columnRange != null && !isValidDimension(columnRange)) {
            throw new IllegalArgumentException("Invalid index range: " + columnRange);
        }
        // Validation ignores surrounding spaces, and storing the trimmed form makes " 1:3" and
        // "1:3" equal and print the same.
        this.rowRange = rowRange.trim();
        this.columnRange = columnRange == null ? null : columnRange.trim();
    }

    /**
     * Parses a range string such as "2", "1:3" or "1:3,0". A null, blank or malformed string gives
     * an empty result.
     */
    public static Optional<IndexRange> parse(@Nullable String range) {
        if (StringUtils.isBlank(range)) {
            return Optional.empty();
        }
        // The -1 limit keeps trailing empty parts, so "1:3," gives a blank second dimension and is
        // rejected rather than read as "1:3".
        String[] dimensions = range.split(",", -1);
        // Only one or two dimensions are supported; "1,2,3" gives an empty result.
        if (dimensions.length > 2) {
            return Optional.empty();
        }
        String rows = dimensions[0];
        String columns = dimensions.length == 2 ? dimensions[1] : null;
        // Checked here so malformed input yields empty instead of the constructor's exception.
        if (!isValidDimension(rows) || (columns != null && !isValidDimension(columns))) {
            return Optional.empty();
        }
        return Optional.of(new IndexRange(rows, columns));
    }

    /**
     * A dimension is valid when it is an index, or a range whose lower index is below its higher
     * index.
     */
    private static boolean isValidDimension(@Nullable String dimension) {
        if (dimension == null || !DIMENSION.matcher(dimension.trim()).matches()) {
            return false;
        }
        String[] bounds = dimension.trim().split(":");
        try {
            // "3:3" and "4:1" are invalid because the lower index must be strictly below the
            // higher. A single index is never parsed, so only range bounds beyond the int range
            // reach the catch and count as invalid.
            return bounds.length == 1 || Integer.parseInt(bounds[0]) < Integer.parseInt(bounds[1]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the range string, e.g. "1:3" or "1:3,0"
     */
    public String getRange() {
        return columnRange == null ? rowRange : rowRange + "," + columnRange;
    }

    @Override
    public String toString() {
        return getRange();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexRange that)) {
            return false;
        }
        return rowRange.equals(that.rowRange) && Objects.equals(columnRange, that.columnRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowRange, columnRange);
    }
}
