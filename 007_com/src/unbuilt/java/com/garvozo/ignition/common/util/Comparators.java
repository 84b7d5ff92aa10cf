package com.garvozo.ignition.common.util;

import com.jidesoft.comparator.AlphanumComparator;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Exposes some useful comparators.
 */
public class Comparators {

    /**
     * One instance per case mode is shared by all callers.
     */
    private static final AlphanumComparator SHARED_CASE_SENSITIVE = new AlphanumComparator(true);
    private static final AlphanumComparator SHARED_CASE_INSENSITIVE = new AlphanumComparator(false);

    /**
     * Find an alphanumeric comparator - reused instances are OK.
     *
     * @return a shared alphanumeric comparator, case INSENSITIVE
     */
    public static Comparator<CharSequence> alphaNumeric() {
        // Defaults to case-insensitive comparison.
        return alphaNumeric(false);
    }

    /**
     * Find an alphanumeric comparator - reused instances are OK.
     *
     * @return a shared alphanumeric comparator with the desired case sensitivity.
     */
    public static Comparator<CharSequence> alphaNumeric(boolean caseSensitive) {
        // Alphanumeric order compares digit runs by value, e.g. "file2" before "file10".
        return caseSensitive ? SHARED_CASE_SENSITIVE : SHARED_CASE_INSENSITIVE;
    }

    /**
     * Create a comparator which uses alphanumeric details in comparing the given objects.
     * Instances are INSENSITIVE.
     *
     * @param toString a function that turns an object into a CharSequence
     * @param <T> the type being compared
     * @return a new comparator that has the desired effect.
     */
    public static <T> Comparator<T> alphaNumeric(Function<T, CharSequence> toString) {
        return alphaNumeric(toString, false);
    }

    /**
     * Create a comparator which uses alphanumeric details in comparing the given objects.
     *
     * @param toStringFn a function that, given the correct type, can return a CharSequence
     * @param caseSensitive if the comparison should be case sensitive
     * @param <T> the type
     * @return a new comparator that has the desired effect
     */
    public static <T> Comparator<T> alphaNumeric(Function<T, CharSequence> toStringFn, boolean caseSensitive) {

        // Builds a new comparator on each call, but it delegates to the shared instance for the
        // chosen case mode.
        return Comparator.comparing(toStringFn, alphaNumeric(caseSensitive));

    }

}
