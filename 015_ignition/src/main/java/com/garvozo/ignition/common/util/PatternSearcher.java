package com.garvozo.ignition.common.util;

/**
 * Matches text against a search pattern and finds the matching parts.
 */
public interface PatternSearcher {

    /**
     * @return true if the whole input matches the pattern
     */
    boolean matches(CharSequence input);

    /**
     * @return the matching parts of the input, in order; implementations may return null or an empty array for
     * no match
     */
    SubstringLocation[] find(CharSequence input);

    /**
     * A part of a text: from {@code start} (inclusive) to {@code end} (exclusive).
     */
    class SubstringLocation {
        public final int start;
        public final int end;

        public SubstringLocation(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "[" + start + ", " + end + ")";
        }
    }
}
