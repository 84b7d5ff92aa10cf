/*
 * Passes when any wrapped condition passes, checking them in order and stopping at the first
 * success; with no conditions, or a null array, it fails.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Collection;

public class OrCondition<T> implements Condition<T> {

    Condition<T>[] conditions;

    public OrCondition(final Collection<Condition<T>> conditions) {
        // Copies the collection into an array, so later changes to the collection do not affect
        // this condition.
        this.conditions = conditions.toArray(new Condition[conditions.size()]);
    }

    public OrCondition(final Condition<T> ... conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean passes(final T value) {
        if (conditions != null) {
            for (final Condition<T> c : conditions) {
                if (c.passes(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
