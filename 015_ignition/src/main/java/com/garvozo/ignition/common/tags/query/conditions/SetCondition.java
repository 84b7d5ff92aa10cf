/*
 * Tests a whole set against stored values. By default it passes when the tested set shares at
 * least one stored value; with requireAll set it passes only when the tested set contains every
 * stored value. Equality covers both the values and the flag.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Passes if the provided set contains any of the internal values, or all of them if all values are required.
 * @param <T> the element type
 * @see AnyOfCondition
 */
public class SetCondition<T> implements Condition<Set<T>> {

    private static final long serialVersionUID = -1123518911605403361L;

    private final Set<T> values = new HashSet<>();
    private boolean requireAll = false;

    // For serialization
    public SetCondition() {
    }

    public SetCondition(Set<T> values, boolean requireAll) {
        Preconditions.checkNotNull(values);
        // The values are copied into this condition's own set, so the caller's set stays separate.
        this.values.addAll(values);
        this.requireAll = requireAll;
    }

    public Set<T> getValues() {
        return values;
    }

    public boolean getRequiresAllValues() {
        return requireAll;
    }

    public void setRequiresAllValues(boolean value) {
        requireAll = value;
    }

    public void add(T value) {
        values.add(value);
    }

    @Override
    public boolean passes(Set<T> value) {
        // diff counts stored values missing from the tested set. With stored {a, b, c} and tested
        // {b, x}, diff is 2: requireAll fails, while otherwise 2 < 3 passes. With no stored
        // values, requireAll passes and the default mode fails.
        int diff = Sets.difference(values,value).size();
        return requireAll ? (diff == 0) : diff < values.size();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SetCondition<?> that = (SetCondition<?>) o;
        return requireAll == that.requireAll &&
                values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values, requireAll);
    }

}
