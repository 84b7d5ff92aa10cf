/*
 * Tests whether an enum value is one of a fixed set of constants, kept as the array handed to the
 * constructor. Equality, hashing and text all derive from that array.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Arrays;

/**
 * Passes a value that is one of the given enum constants.
 */
public class EnumCondition<T extends Enum<T>> implements Condition<T> {
    private static final long serialVersionUID = 1L;

    private final T[] values;

    @SafeVarargs
    public EnumCondition(T... values) {
        this.values = values;
    }

    /**
     * @return the accepted constants; the array itself, not a copy.
     */
    public T[] getValues() {
        return values;
    }

    @Override
    public boolean passes(T value) {
        // A null array or a null value never passes, and an empty array passes nothing.
        if (values == null || value == null) {
            return false;
        }
        for (T v : values) {
            // Identity is enough here, because each enum constant exists as a single instance.
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Order matters: conditions built from (A, B) and from (B, A) are not equal.
        return this == o || (o instanceof EnumCondition<?> other && Arrays.equals(values, other.values));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "in " + Arrays.toString(values);
    }
}
