/*
 * Models the wizard's per-parameter value sources as sealed records, each producing a lazy stream
 * of string, integer or float values. Range variants step forward from a start value without end,
 * and manual-entry variants cycle their list repeatedly, so every non-empty value stream is
 * infinite and a consumer must bound it, for example with limit. Each record validates its
 * arguments in its constructor. Edits go through cloneWithUpdatedValue, which builds a new record
 * because record fields are final. The string variants share the static name, ASCII and placement
 * checks defined in StringParameter.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementations are limited to the three nested families in permits, and each family is sealed
 * in turn, so every concrete parameter is one of the seven records below.
 */
public sealed interface Parameter<T>
    permits Parameter.StringParameter, Parameter.IntParameter, Parameter.FloatParameter {

    //**************************************
    //*************Main Methods*************
    //**************************************

    String name();

    /**
     * Get the parameter's values in a lazy {@link Stream}.
     * @return lazy {@link Stream} of the underlying values
     */
    Stream<T> getValues();

    /**
     * Generates the default set of override values which will match the default values for each Subclass.
     * @return {@link Stream} of push values
     */
    Stream<T> generateDefaultOverrides();

    /**
     * Returns a value which is used to present in top-level UI
     * @return {@link String} representing the value of the parameter
     */
    String getPresentedValue();


    /**
     * Returns a new parameter with the given value, handling the conversion.
     *
     * @param newValue the new value to update the parameter with
     * @return a new {@link Parameter} instance with the given value
     */
    Parameter<?> cloneWithUpdatedValue(Object newValue);


    //**************************************
    //***************Subclasses*************
    //**************************************

    /**
     * Sub-class of parameters whose values remain {@link String} types
     */
    sealed interface StringParameter extends Parameter<String>
            permits StringParameter.NumericRange, StringParameter.AlphabeticRange, StringParameter.ManualEntryList {

        //**************************************
        // Abstract/Default Methods ************
        //**************************************

        /**
         * The base string value of this parameter
         * @return the base value
         */
        String baseValue();

        /**
         * Returns an endless stream in which every element is the empty string, so the caller must
         * bound it just as it bounds getValues.
         */
        default Stream<String> generateDefaultOverrides() {
            return Stream.generate(() -> "");
        }

        //**************************************
        // Helper enums/interfaces *************
        //**************************************

        enum Placement {
            /**
             * In the range records, BEFORE puts the generated counter ahead of baseValue and AFTER
             * puts it behind.
             */
            BEFORE(BundleUtil.i18n("UDTInstanceWizard.Labels.Placement.Before")),
            AFTER(BundleUtil.i18n("UDTInstanceWizard.Labels.Placement.After"));

            /**
             * Holds the localized label, looked up through BundleUtil once when the enum is
             * initialised and returned unchanged by toString.
             */
            private final String name;

            Placement(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name;
            }

        }

        //**************************************
        // StringParameter Subclasses *************
        //**************************************

        record NumericRange(String name, String baseValue, int start, int step, Placement placement) implements StringParameter {

            /**
             * Throws IllegalArgumentException for a null, empty or non-ASCII name, a null or
             * non-ASCII base value, a null placement, a negative start, or a step below 1. Because
             * of this, an invalid combination never becomes a record.
             */
            public NumericRange {
                validateBaseParameters(name, baseValue);
                validatePlacementParameter(placement);
                validateRangeParameters(start, step);
            }

            @Override
            public Stream<String> getValues() {
                // Adds step to the previous counter each time. For example, base "Motor" with
                // start 1, step 2 and AFTER gives Motor1, Motor3, Motor5 and so on, while BEFORE
                // gives 1Motor, 3Motor and so on.
                return Stream.iterate(start, i -> i + step)
                        .map(i -> {
                            if (placement == Placement.AFTER) {
                                return baseValue + i;
                            } else {
                                return i + baseValue;
                            }
                        });
            }

            /**
             * Only the base text is presented; the counter sequence is not shown.
             */
            @Override
            public String getPresentedValue() {
                return baseValue;
            }

            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                // Only the base value changes; start, step and placement carry over, and the new
                // text passes through the same constructor checks. String.valueOf turns a null
                // argument into the text "null".
                return new NumericRange(name, String.valueOf(newValue), start, step, placement);
            }

            /**
             * A start of 0 is allowed, but the step must be at least 1, so the counter always
             * advances.
             */
            private void validateRangeParameters(int start, int step) {
                if (start < 0) {
                    throw new IllegalArgumentException("Start must be greater than or equal to 0.");
                }
                if (step < 1) {
                    throw new IllegalArgumentException("Step must be greater than or equal to 1.");
                }
            }
        }


        /**
         * The start letters are read as a number by AlphaNumConverter's base-26 scheme, where A is
         * 1, Z is 26 and AA is 27.
         */
        record AlphabeticRange(String name, String baseValue, String start, boolean isUppercase, Placement placement) implements StringParameter {

            public AlphabeticRange {
                validateBaseParameters(name, baseValue);
                validatePlacementParameter(placement);

                // Forces start into the casing chosen by isUppercase before validation, so "b"
                // with isUppercase true is stored as "B". Locale.ROOT keeps the conversion
                // independent of the default locale.
                if (isUppercase) {
                    start = start.toUpperCase(Locale.ROOT);
                } else {
                    start = start.toLowerCase(Locale.ROOT);
                }
                // Runs after the case change, so only non-letters such as digits or accented
                // characters fail here.
                validateStartParameter(start);
            }


            @Override
            public Stream<String> getValues() {
                // For example, lowercase start "y" converts to 25, and later 27 converts back to
                // "aa": (27-1)%26 is 0, giving a; then (27-1)/26 is 1, and (1-1)%26 is 0, giving
                // another a. With base "Row" and AFTER, the values are Rowy, Rowz, Rowaa, Rowab
                // and so on.
                int startValue = AlphaNumConverter.alphabeticStringToNumber(start);
                return Stream.iterate(startValue, i -> i + 1)
                        .map(i -> {
                            String valueString = AlphaNumConverter.numberToAlphabeticString(i, isUppercase);
                            return placement == Placement.AFTER ? baseValue + valueString : valueString + baseValue;
                        });
            }

            @Override
            public String getPresentedValue() {
                return baseValue;
            }

            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                return new AlphabeticRange(name, String.valueOf(newValue), start, isUppercase, placement);
            }

            /**
             * Each character must be an ASCII letter A to Z or a to z, as CharUtils.isAsciiAlpha
             * checks.
             */
            private void validateStartParameter(String start) {
                for (char c : start.toCharArray()) {
                    if (!isAlphabeticalAscii(c)) {
                        throw new IllegalArgumentException("Start must be a valid ASCII alphabetic character.");
                    }
                }
            }

            private boolean isAlphabeticalAscii(char c) {
                return CharUtils.isAsciiAlpha(c);
            }
        }


        /**
         * baseValue keeps the raw entry as passed to cloneWithUpdatedValue, and values keeps the
         * entries split out of it.
         */
        record ManualEntryList(String name, String baseValue, List<String> values) implements StringParameter {

            public ManualEntryList {
                validateBaseParameters(name, baseValue);
                validateValues(values);
            }

            @Override
            public Stream<String> getValues() {
                // The empty guard is needed: without it, Stream.generate would keep supplying
                // empty lists and flatMap would never emit an element, so a limited read would
                // never finish.
                if (values.isEmpty()) {
                    return Stream.empty();
                } else {
                    // Repeats the list in order without end; for example, [A, B] gives A, B, A, B
                    // and so on.
                    return Stream.generate(() -> values)
                            .flatMap(List::stream);
                }
            }

            @Override
            public String getPresentedValue() {
                // With a single string argument, String.join returns baseValue itself, so the raw
                // entry is presented rather than the split values.
                return String.join(", ", baseValue);
            }

            @SuppressWarnings("unchecked")
            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                List<String> valueList = new ArrayList<>();
                // List elements are converted with toString one by one, without any splitting or
                // trimming.
                if (newValue instanceof List<?> list) {
                    list.stream().map(Object::toString).forEach(valueList::add);
                } else {
                    // Any non-list value must be a String; any other type fails this cast with
                    // ClassCastException.
                    String stringVal = (String) newValue;
                    // Splits on commas and trims each piece, but keeps empty pieces, so "a, b,,c"
                    // becomes a, b, an empty entry, c. Text with no comma becomes one entry
                    // exactly as given.
                    if (StringUtils.contains(stringVal, ",")) {
                        valueList.addAll(Splitter.on(",")
                                .trimResults()
                                .splitToList(stringVal));
                    } else {
                        valueList.add(stringVal);
                    }
                }

                // The base value is String.valueOf of the input, so list input stores the list's
                // text form, such as "[a, b]". A null input leaves a null entry in the list, which
                // validateValues rejects.
                return new ManualEntryList(name, String.valueOf(newValue), valueList);
            }

            private void validateValues(List<String> values) {
                // An empty list is accepted. A null list, a null entry or an entry with non-ASCII
                // text throws.
                if (values == null || values.stream().anyMatch(val -> val == null || isNotAscii(val))) {
                    throw new IllegalArgumentException("All values must be valid ASCII strings and not null.");
                }
            }
        }

        /**
         * Shared by all three string records. The value may be empty, but the name may not, and
         * both must be non-null ASCII. A non-ASCII name fails with the same message as an empty
         * one.
         */
        private static void validateBaseParameters(String name, String value) {
            if (name == null || name.isEmpty() || isNotAscii(name)) {
                throw new IllegalArgumentException("Name must not be null or empty.");
            }
            if (value == null || isNotAscii(value)) {
                throw new IllegalArgumentException("Value must be a valid ASCII character string and not be null.");
            }
        }

        /**
         * Null matches neither constant, so it is rejected here as well.
         */
        private static void validatePlacementParameter(Placement placement) {
            if (placement != Placement.BEFORE && placement != Placement.AFTER) {
                throw new IllegalArgumentException("Placement must be either BEFORE or AFTER.");
            }
        }

        /**
         * CharMatcher.ascii matches characters up to 0x7F, and matchesAllOf is true for an empty
         * string. The numeric Range records also call this method for their names.
         */
        private static boolean isNotAscii(String name) {
            return !CharMatcher.ascii().matchesAllOf(name);
        }
    }

    //**************************************
    // End StringParameter Subclasses ******
    //**************************************


    /**
     * Sub-class of parameters whose values are {@link Integer} types
     */
    sealed interface IntParameter extends Parameter<Integer>
            permits IntParameter.Range, IntParameter.ManualEntryList {

        //**************************************
        // Abstract/Default Methods ************
        //**************************************


        default Stream<Integer> generateDefaultOverrides() {
            // Endless stream of zeros, to be bounded by the caller.
            return Stream.generate(() -> 0);
        }

        //**************************************
        // IntParameter Subclasses *************
        //**************************************

        record Range(String name, int start, int step) implements IntParameter {

            /**
             * This explicit canonical constructor validates before assigning the fields, applying
             * the same name rules as the string records but with its own message.
             */
            public Range(String name, int start, int step) {
                if (name == null || name.isEmpty() || StringParameter.isNotAscii(name)) {
                    throw new IllegalArgumentException("Name must be a non-null, non-empty string containing only valid ASCII characters.");
                }
                // Rejects only a negative start or a negative step.
                validateRangeParameters(start, step);
                this.name = name;
                this.start = start;
                this.step = step;
            }

            @Override
            public Stream<Integer> getValues() {
                // For example, start 1 with step 1 gives 1, 2, 3 and so on, boxed so the result
                // fits the Stream type.
                return IntStream.iterate(start, n -> n + step).boxed();
            }

            @Override
            public String getPresentedValue() {
                // Presents only the start value, not the step.
                return String.valueOf(start);
            }

            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                // The converted value becomes the new start while step is kept, and the result
                // goes back through the constructor checks.
                return new Range(name, TypeUtilities.toInteger(newValue), step);
            }

            private void validateRangeParameters(int start, int step) {
                if (start < 0) {
                    throw new IllegalArgumentException("Start must must be a positive integer.");
                }
                if (step < 0) {
                    throw new IllegalArgumentException("Step must be a positive integer.");
                }
            }
        }

        /**
         * The constructor runs no checks; getValues calls isEmpty on values, so values must not be
         * null.
         */
        record ManualEntryList(String name, List<Integer> values) implements IntParameter {

            @Override
            public Stream<Integer> getValues() {
                // The same empty guard as in the string list is needed, so that a bounded read of
                // an empty list ends.
                if (values.isEmpty()) {
                    return Stream.empty();
                } else {
                    return Stream.generate(() -> values)
                            .flatMap(List::stream);
                }
            }

            @Override
            public String getPresentedValue() {
                // For example, [1, 2, 3] is presented as "1, 2, 3", and an empty list as an empty
                // string.
                return values.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", "));
            }

            @SuppressWarnings("unchecked")
            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                List<Integer> valueList = new ArrayList<>();
                // Blank elements are skipped, but the others are not trimmed before
                // Integer.parseInt. Text such as " 4" or "x" therefore throws
                // NumberFormatException.
                if (newValue instanceof List<?> list) {
                    list.stream()
                            .map(Object::toString)
                            .filter(s -> !s.isBlank())
                            .map(Integer::parseInt)
                            .forEach(valueList::add);
                } else if (newValue != null && !newValue.toString().isBlank()) {
                    // Splits on commas, trims each piece and drops empty pieces, so "1, 2,,3"
                    // becomes [1, 2, 3].
                    Splitter.on(",").trimResults().omitEmptyStrings()
                            .splitToList(newValue.toString()).stream()
                            .map(Integer::parseInt)
                            .forEach(valueList::add);
                } else {
                    // Null or blank input gives an empty list, and getValues then returns an empty
                    // stream.
                    valueList = Collections.emptyList();
                }
                return new ManualEntryList(name, valueList);
            }
        }
    }

    /**
     * Sub-class of parameters whose values are {@link Float} types
     */
    sealed interface FloatParameter extends Parameter<Float>
            permits FloatParameter.Range, FloatParameter.ManualEntryList {

        //**************************************
        // Abstract/Default Methods ************
        //**************************************


        default Stream<Float> generateDefaultOverrides() {
            // Endless stream of 0.0f values, to be bounded by the caller.
            return Stream.generate(() -> 0.0f);
        }

        //**************************************
        // FloatParameter Subclasses *************
        //**************************************

        record Range(String name, float start, float step) implements FloatParameter {

            /**
             * Validates the name and range before assigning the fields, as the integer Range does.
             */
            public Range(String name, float start, float step) {
                if (name == null || name.isEmpty() || StringParameter.isNotAscii(name)) {
                    throw new IllegalArgumentException("Name must be a non-null, non-empty string containing only valid ASCII characters.");
                }
                validateRangeParameters(start, step);
                this.name = name;
                this.start = start;
                this.step = step;
            }

            /**
             * Rejects only a negative start or a negative step.
             */
            private void validateRangeParameters(float start, float step) {
                if (start < 0) {
                    throw new IllegalArgumentException("Start must must be a positive float.");
                }
                if (step < 0) {
                    throw new IllegalArgumentException("Step must be a positive float.");
                }
            }

            @Override
            public Stream<Float> getValues() {
                // For example, start 1.0 with step 0.5 gives 1.0, 1.5, 2.0 and so on, each value
                // being the previous one plus step.
                return Stream.iterate(start, n -> n + step);
            }

            @Override
            public String getPresentedValue() {
                return String.valueOf(start);
            }

            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                // The converted value becomes the new start while step is kept.
                return new Range(name, TypeUtilities.toFloat(newValue), step);
            }
        }

        /**
         * Mirrors the integer list but parses with Float.parseFloat; its constructor runs no
         * checks either.
         */
        record ManualEntryList(String name, List<Float> values) implements FloatParameter {

            @Override
            public Stream<Float> getValues() {
                if (values.isEmpty()) {
                    return Stream.empty();
                } else {
                    return Stream.generate(() -> values)
                            .flatMap(List::stream);
                }
            }

            @Override
            public String getPresentedValue() {
                return values.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", "));
            }

            @SuppressWarnings("unchecked")
            @Override
            public Parameter<?> cloneWithUpdatedValue(Object newValue) {
                List<Float> valueList = new ArrayList<>();
                // Blank elements are skipped; untrimmed or non-numeric text throws
                // NumberFormatException.
                if (newValue instanceof List<?> list) {
                    list.stream().map(Object::toString)
                            .filter(s -> !s.isBlank())
                            .map(Float::parseFloat)
                            .forEach(valueList::add);
                } else if (newValue != null && !newValue.toString().isBlank()) {
                    // For example, "1.5, 2" becomes [1.5, 2.0]; empty pieces are dropped.
                    Splitter.on(",").trimResults().omitEmptyStrings()
                            .splitToList(newValue.toString()).stream()
                            .map(Float::parseFloat)
                            .forEach(valueList::add);
                } else {
                    valueList = Collections.emptyList();
                }
                return new ManualEntryList(name, valueList);
            }
        }
    }
}
