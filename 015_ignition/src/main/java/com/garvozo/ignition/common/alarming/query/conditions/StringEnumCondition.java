package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Arrays;

/**
 * Passes a string that equals one of the given values, ignoring case (for example a provider
 * name).
 */
public class StringEnumCondition implements Condition<String> {
    private static final long serialVersionUID = 1L;

    private final String[] values;

    public StringEnumCondition(String... values) {
        this.values = values;
    }

    /**
     * @return the accepted values; the array itself, so callers may replace entries in place.
     */
    public String[] getValues() {
        return values;
    }

    @Override
    public boolean passes(String value) {
        if (values == null || value == null) {
            return false;
        }
        for (String v : values) {
            // value is not null here, so a null entry simply matches nothing.
            if (value.equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Unlike passes, this is case- and order-sensitive: {"A"} does not equal {"a"}.
        return this == o || (o instanceof StringEnumCondition other && Arrays.equals(values, other.values));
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
