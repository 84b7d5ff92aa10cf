package com.garvozo.ignition.common.util;

import com.jidesoft.comparator.AlphanumComparator;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Various {@link Comparator} implementations factories that we find sorely missing from
 * the JDK.
 */
public final class Comparators {

    private Comparators() {} // uninstantiable

    /**
     * One instance per case mode is handed to every caller of alphaNumeric.
     */
    private static final AlphanumComparator SHARED_CASE_SENSITIVE = new AlphanumComparator(true);
    private static final AlphanumComparator SHARED_CASE_INSENSITIVE = new AlphanumComparator(false);

    /**
     * Alpha/numeric sort for {@link CharSequence} elements, ignoring case on letters.
     * Creates numerically significant sorts on number subsequences within the elements.
     * Therefore <em>a1, a20, a3</em> sort as <em>a1, a3, a20</em>.
     *
     * @return the alphanumeric comparator used in this method
     */
    public static Comparator<CharSequence> alphaNumeric() {
        // Defaults to ignoring case.
        return alphaNumeric(false);
    }

    /**
     * Alpha/numeric sorting for {@link CharSequence} elements.
     * Creates numerically significant sorts on number subsequences within the elements.
     * Therefore <em>a1, a20, a3</em> sort as <em>a1, a3, a20</em>.
     *
     * @param caseSensitive {@code true} to produce a case sensitive comparison
     * @return the alphanumeric comparator used in this method
     */
    public static Comparator<CharSequence> alphaNumeric(boolean caseSensitive) {
        // Callers get the shared instance, never a new one.
        return caseSensitive ? SHARED_CASE_SENSITIVE : SHARED_CASE_INSENSITIVE;
    }

    /**
     * Alpha/numeric sorting for elements using a {@link CharSequence} extractor.
     * Creates numerically significant sorts on number subsequences within the {@link CharSequence}
     * extracted from each element. Therefore <em>a1, a20, a3</em> sort as <em>a1, a3, a20</em>
     *
     * @param toString function to convert the desired element to a CharSequence
     * @param <T> element type
     * @return the alphanumeric comparator used in this method
     */
    public static <T> Comparator<T> alphaNumeric(Function<T, CharSequence> toString) {
        // Defaults to ignoring case.
        return alphaNumeric(toString, false);
    }

    /**
     * Alpha/numeric sorting for elements using a {@link CharSequence} extractor.
     * Creates numerically significant sorts on number subsequences within the {@link CharSequence}
     * extracted from each element. Therefore <em>a1, a20, a3</em> sort as <em>a1, a3, a20</em>
     *
     * @param toCharSequence function to convert the desired element to a CharSequence
     * @param caseSensitive {@code true} to produce a case sensitive comparison
     * @param <T> element type
     * @return the alphanumeric comparator used in this method
     */
    public static <T> Comparator<T> alphaNumeric(Function<T, CharSequence> toCharSequence, boolean caseSensitive) {
        // The key is extracted on every comparison, so toCharSequence runs twice per compare. It
        // should be cheap and return the same text each time.
        return Comparator.comparing(toCharSequence, alphaNumeric(caseSensitive));
    }
}
