package com.garvozo.ignition.drivers.omron.nj.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The shape of a tag: its array dimensions (none for a scalar) and, for STRING tags, the number of
 * characters.
 *
 * <p>In text the element part is written "[10]" or "[2, 3]" (element counts, zero-based) or with
 * ranges "[1..10]"; the character part is written "(20)". A tag table row's data type is the base
 * type followed by both parts, e.g. "STRING(20)[10]".
 */
public class NjDimension {

    /**
     * Only the first "(n)" sets the character count, but every "(n)" is removed before the
     * elements are parsed.
     */
    private static final Pattern CHARS_PATTERN = Pattern.compile("\\((\\d+)\\)");
    /**
     * Either bound may be negative, and spaces around ".." are allowed, e.g. "-2 .. 3".
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("(-?\\d+)\\s*\\.\\.\\s*(-?\\d+)");

    private final List<NjElementRange> elements;
    /**
     * numCharacters is mutable and part of equals and hashCode, so it must not change while the
     * dimension is a map key or in a set.
     */
    private int numCharacters;

    /**
     * A scalar with the given number of characters (0 for a tag that is no STRING).
     */
    public NjDimension(int numCharacters) {
        this(Collections.emptyList(), numCharacters);
    }

    public NjDimension(List<NjElementRange> elements, int numCharacters) {
        // The list is copied, so later changes to the caller's list do not show here.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
        this.numCharacters = numCharacters;
    }

    public static NjDimension createScalar() {
        return new NjDimension(0);
    }

    /**
     * Reads the text form: an optional character part "(n)" and the element part, with or
     * without brackets ("[10]", "10", "2, 3", "[1..10]", "[2][3]"). Blank text is a scalar.
     *
     * @throws NumberFormatException if an element entry is no number or range.
     */
    public static NjDimension parse(String text) {
        // Null is a scalar. Blank text also ends as a scalar, because it holds no entries.
        if (text == null) {
            return createScalar();
        }

        int numCharacters = 0;
        Matcher chars = CHARS_PATTERN.matcher(text);
        if (chars.find()) {
            numCharacters = Integer.parseInt(chars.group(1));
            text = chars.replaceAll("");
        }

        List<NjElementRange> elements = new ArrayList<>();
        // Both brackets become commas, so "[2][3]", "[2, 3]" and "2, 3" all give the dimensions 2
        // and 3. The empty entries this leaves are skipped.
        for (String entry : text.replace("[", ",").replace("]", ",").split(",")) {
            String e = entry.trim();
            if (e.isEmpty()) continue;

            Matcher range = RANGE_PATTERN.matcher(e);
            if (range.matches()) {
                elements.add(new NjElementRange(Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2))));
            } else {
                // A bare number is an element count, e.g. "10" gives 0..9.
                elements.add(new NjElementRange(Integer.parseInt(e)));
            }
        }

        return new NjDimension(elements, numCharacters);
    }

    public List<NjElementRange> getElements() {
        return elements;
    }

    public boolean isArray() {
        return !elements.isEmpty();
    }

    public int getNumCharacters() {
        return numCharacters;
    }

    public void setNumCharacters(int numCharacters) {
        this.numCharacters = numCharacters;
    }

    public boolean hasCharacters() {
        return numCharacters > 0;
    }

    /**
     * @return the element part, e.g. "[2, 3]", or "" for a scalar.
     */
    public String elemAsString() {
        if (elements.isEmpty()) {
            return "";
        }
        return elements.stream().map(NjElementRange::toString).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * @return the character part, e.g. "(20)", or "" when there are no characters.
     */
    public String charsAsString() {
        return numCharacters > 0 ? "(" + numCharacters + ")" : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NjDimension that)) return false;
        return numCharacters == that.numCharacters && elements.equals(that.elements);
    }

    @Override
    public int hashCode() {
        return 31 * elements.hashCode() + numCharacters;
    }

    @Override
    public String toString() {
        // The output is characters first, then elements, e.g. "(20)[10]". parse reads it back to
        // an equal dimension.
        return charsAsString() + elemAsString();
    }
}
