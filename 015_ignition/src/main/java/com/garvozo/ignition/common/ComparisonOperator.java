package com.garvozo.ignition.common;

import com.garvozo.ignition.common.util.SimplePatternSearcher;

/**
 * Defines all the operators that can be used in conditional expressions throughout the system. This enum handles serializing, displaying, and evaluating itself for in-memory
 * purposes. It does not generate database code.
 */
public enum ComparisonOperator {
    /**
     * Each display string is used by fromString and toString, so changing one changes parsing of
     * stored values.
     */
    GreaterThan(">"), GreaterThanEqual(">="),
    LessThan("<"), LessThanEqual("<="),
    Equal("="), NotEqual("!="),
    Like("like"), NotLike("not like");

    private String str;

    ComparisonOperator(String strVal) {
        str = strVal;
    }

    public static ComparisonOperator fromString(String value) {
        for (ComparisonOperator co : values()) {
            // Accepts either the enum name in any case or the exact display string, e.g.
            // "lessthan" or "<".
            if (co.name().equalsIgnoreCase(value) || co.getDisplayValue().equals(value)) {
                return co;
            }
        }
        throw new IllegalArgumentException(
                String.format("The enum ComparisonOperator does not contain the value '%s'", value));
    }

    /**
     * Get the string that's representative of this operator, for front-end display.
     */
    public String getDisplayValue() {
        return str;
    }

    @Override
    public String toString() {
        return getDisplayValue();
    }

    /**
     * Evaluate this ComparisonOperator upon two numbers.
     *
     * @param a The first number, which will be compared on to determine its relationship to b
     * @param b The second number, which will be compared on to determine its relationship to a
     * @return True if the relationship between a and b meets the criteria established by the ComparisonOperator. False if it doesn't, or either parameter is null.
     */
    public boolean evaluate(Number a, Number b) {
        if (a == null || b == null)
            return false;
        switch (this) {
            case Equal:
                // Both sides become double, so large longs that differ only past 53 bits compare
                // as equal.
                return a.doubleValue() == b.doubleValue();
            case NotEqual:
                return a.doubleValue() != b.doubleValue();
            case LessThan:
                return a.doubleValue() < b.doubleValue();
            case LessThanEqual:
                return a.doubleValue() <= b.doubleValue();
            case GreaterThan:
                return a.doubleValue() > b.doubleValue();
            case GreaterThanEqual:
                return a.doubleValue() >= b.doubleValue();
            default:
                // Like and NotLike fall here and return false for numbers instead of throwing.
                return false;
        }
    }

    /**
     * Evaluates this operator on two strings. Equal and NotEqual compare ignoring case; Like and NotLike do a pattern match.
     *
     * @param pattern           The String pattern being tested against.
     * @param input             The String being tested
     * @return The result of the comparison, or false if either parameter is null.
     * @throws IllegalArgumentException If the operator cannot be evaluated against strings.
     */
    public boolean evaluate(String pattern, String input) {
        if (pattern == null || input == null)
            return false;
        switch (this) {
            case Equal:
                // Ignoring case here means "=" on strings differs from Like, whose case handling
                // rests on SimplePatternSearcher.
                return pattern.equalsIgnoreCase(input);
            case NotEqual:
                return !pattern.equalsIgnoreCase(input);
            case Like:
                return SimplePatternSearcher.matches(pattern, input);
            case NotLike:
                return !SimplePatternSearcher.matches(pattern, input);
            default:
                // Only the numeric ordering operators reach this branch.
                throw new IllegalArgumentException("The operator '" + getDisplayValue() + "' is not valid for strings.");
        }
    }

    /**
     * Like the two-string form, but Like and NotLike use a prepared searcher; pattern is only read
     * by Equal and NotEqual.
     */
    public boolean evaluate(SimplePatternSearcher searcher, String pattern, String input) {
        if (searcher == null || pattern == null || input == null)
            return false;
        switch (this) {
            case Equal:
                return pattern.equalsIgnoreCase(input);
            case NotEqual:
                return !pattern.equalsIgnoreCase(input);
            case Like:
                return searcher.matches(input);
            case NotLike:
                return !searcher.matches(input);
            default:
                throw new IllegalArgumentException("The operator '" + getDisplayValue() + "' is not valid for strings.");
        }
    }

    public boolean canEvaluateStrings() {
        // Must list the same operators that the string evaluate methods accept without throwing.
        return this == Equal || this == NotEqual || this == Like || this == NotLike;
    }
}
