/*
 * Models the array shape of a tag as up to three inclusive index ranges, parsed from text like
 * "[0..9,1..3]" and printed back in that same form by toString. A dimension with no ranges is a
 * scalar and is shared as the SCALAR instance. isArray, getElementCount and isZeroBasedArray all
 * read the range array fixed at construction.
 */
package com.garvozo.ignition.drivers.micro800.tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Micro800Dimension {

    /**
     * Accepts one to three start..end pairs separated by commas, with no spaces, where each number
     * is decimal digits only.
     */
    private static final Pattern ARRAY_DIMENSION_REGEX =
        Pattern.compile("\\[(\\d+)\\.\\.(\\d+)(?:,(\\d+)\\.\\.(\\d+))?(?:,(\\d+)\\.\\.(\\d+))?]");

    public static final Micro800Dimension SCALAR = new Micro800Dimension();

    private final Micro800ElementRange[] elementRanges;
    private final int elementCount;

    private Micro800Dimension() {
        this.elementRanges = new Micro800ElementRange[0];
        // SCALAR reports zero elements, unlike the product over an empty range list, which would
        // give 1.
        this.elementCount = 0;
    }

    public Micro800Dimension(Micro800ElementRange[] elementRanges) {
        this.elementRanges = elementRanges;
        // Multiplies the element counts of the ranges, starting from 1, so "[0..9,1..3]" gives the
        // count of the first range times the count of the second.
        this.elementCount = Arrays.stream(elementRanges)
            .map(Micro800ElementRange::getElementCount)
            .reduce(1, (acc, dim) -> acc * dim);
    }

    public Micro800Dimension(List<Micro800ElementRange> elementRanges) {
        this(elementRanges.toArray(Micro800ElementRange[]::new));
    }

    public static Micro800Dimension parse(String dimensionString) {
        List<Micro800ElementRange> ranges = new ArrayList<>();
        Matcher matcher = ARRAY_DIMENSION_REGEX.matcher(dimensionString);
        if (matcher.matches()) {
            // The pattern has six groups, so i visits 1, 3 and 5 as start/end pairs. An absent
            // optional range leaves its group null and ends the loop early.
            for (int i = 1; i < matcher.groupCount(); i += 2) {
                String start = matcher.group(i);
                if (start == null) break;
                String end = matcher.group(i + 1);
                ranges.add(new Micro800ElementRange(Integer.parseInt(start), Integer.parseInt(end)));
            }
            return new Micro800Dimension(ranges);
        }
        
        // Any text that does not match as a whole, such as one with spaces or a missing bracket,
        // yields SCALAR rather than an error.
        return SCALAR;
    }

    public Micro800ElementRange[] getElementRanges() {
        return this.elementRanges;
    }

    public int getDimensionCount() {
        return this.elementRanges.length;
    }

    public int getElementCount() {
        return this.elementCount;
    }

    public boolean isArray() {
        return this.elementRanges.length >= 1;
    }

    public boolean isZeroBasedArray() {
        // This is also true for SCALAR, because allMatch over no ranges holds.
        return Arrays.stream(this.elementRanges).allMatch(r -> r.getStart() == 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Micro800Dimension that)) return false;

        if (elementCount != that.elementCount) return false;
        return Arrays.equals(elementRanges, that.elementRanges);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(elementRanges);
        result = 31 * result + elementCount;
        return result;
    }

    @Override
    public String toString() {
        if (this.isArray()) {
            return "[" + Arrays.stream(this.elementRanges)
                .map(r -> r.getStart() + ".." + r.getEndInclusive())
                .collect(Collectors.joining(",")) + "]";
        } else {
            return "";
        }
    }
}
