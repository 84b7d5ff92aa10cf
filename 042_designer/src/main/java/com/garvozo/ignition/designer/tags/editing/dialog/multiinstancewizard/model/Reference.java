/*
 * Describes finite sources of names as sealed records, each returning a complete list from
 * getValues. The three sources are a stepped numeric range formatted with a zero pattern, an
 * inclusive alphabetical range, and a fixed list of names. The range constructors validate their
 * inputs and the list constructor normalizes its input, so an invalid range fails with
 * IllegalArgumentException when it is created rather than when its values are read.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public sealed interface Reference {

    @Nullable List<String> getValues();


    record NumericRange(int start, int endInclusive, int step, String format) implements Reference {

        /**
         * Accepts only one or more zeros, such as "0" or "000".
         */
        private static final String VALID_FORMAT_PATTERN = "^0+$";

        public NumericRange {
            validateParameters(start, endInclusive, step, format);
        }

        public List<String> getValues() {
            // A zero pattern pads with leading zeros: format "000" turns 7 into "007", while 1234
            // stays "1234".
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // The end value is included only when the step lands on it exactly: start 1, end 10
            // and step 3 give 1, 4, 7, 10, while step 4 gives 1, 5, 9.
            return Stream.iterate(start, i -> i <= endInclusive, i -> step + i) // auto increments by step until end (boundary is inclusive)
                .map(decimalFormat::format)
                .toList();
        }


        private void validateParameters(int start, int endInclusive, int step, String format) {
           if (start < 0) {
                throw new IllegalArgumentException("Start must be greater than or equal to 0.");
           }
           if (endInclusive < start) {
                throw new IllegalArgumentException("End must be greater than or equal to Start.");
           }
           if (step < 1) {
                throw new IllegalArgumentException("Step must be greater than or equal to 1.");
           }
           // A missing format and a format that is not all zeros get different messages.
           if (format == null || format.isEmpty() || !format.matches(VALID_FORMAT_PATTERN)) {
                throw new IllegalArgumentException(format == null || format.isEmpty() ? "Format must be provided." : String.format("Format '%s' is not valid", format));
           }
        }
    }

    record AlphabeticalRange(String start, String end) implements Reference {

        public AlphabeticalRange {
            validateParameters(start, end);
        }

        /**
         * Both ends are normalized to one case before the constructor checks run.
         */
        public static AlphabeticalRange lowercase(String start, String end) {
            return new AlphabeticalRange(
                    start.toLowerCase(Locale.ROOT),
                    end.toLowerCase(Locale.ROOT));
        }

        public static AlphabeticalRange uppercase(String start, String end) {
            return new AlphabeticalRange(
                    start.toUpperCase(Locale.ROOT),
                    end.toUpperCase(Locale.ROOT));
        }

        public List<String> getValues() {
            List<String> result = new ArrayList<>();
            // The output casing comes from the first letter of start.
            boolean isUppercase = Character.isUpperCase(start.charAt(0));
            int startNum = AlphaNumConverter.alphabeticStringToNumber(start);
            int endNum = AlphaNumConverter.alphabeticStringToNumber(end);

            // For example, "y" to "ab" covers the numbers 25 to 28, giving y, z, aa, ab.
            for (int i = startNum; i <= endNum; i++) {
                result.add(AlphaNumConverter.numberToAlphabeticString(i, isUppercase));
            }
            return result;
        }

        private void validateParameters(String start, String end) {
            String combined = start + end;
            for (char c : combined.toCharArray()) {
                if (!CharUtils.isAsciiAlpha(c)) {
                    throw new IllegalArgumentException("Start and end must be valid ASCII alphabetic characters.");
                }
            }

            // A shorter start always comes first, and equal lengths are compared
            // lexicographically. So "z" to "aa" passes, while "b" to "a" and "ab" to "z" are
            // rejected.
            int lengthComparison = Integer.compare(start.length(), end.length());
            if (lengthComparison == 0) {
                if (start.compareTo(end) > 0) {
                    throw new IllegalArgumentException("Start string exceeds end string.");
                }
            } else if (lengthComparison > 0) {
                throw new IllegalArgumentException("Start string exceeds end string.");
            }

            // An all-uppercase start needs an all-uppercase end, and likewise for lowercase.
            if (
                    (StringUtils.isAllUpperCase(start) && !StringUtils.isAllUpperCase(end)) ||
                    (StringUtils.isAllLowerCase(start) && !StringUtils.isAllLowerCase(end))
            ) {
                throw new IllegalArgumentException("Start and end must have the same casing.");
            }
        }
    }

    record ListOfNames(@Nullable List<String> names) implements Reference {

        public ListOfNames {
            // A null list becomes a one-element list holding an empty string, so getValues never
            // returns null. Any other list is replaced by an unmodifiable copy, and List.copyOf
            // throws NullPointerException if an element is null.
            names = names != null ? List.copyOf(names) : List.of("");
        }

        @Override
        public @Nullable List<String> getValues() {
            return names;
        }
    }
}
