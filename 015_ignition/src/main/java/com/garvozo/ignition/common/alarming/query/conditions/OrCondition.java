/*
 * Combines several conditions so a value passes when at least one of them passes. They are checked
 * in order, and checking stops at the first match.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

import java.util.Collection;

public class OrCondition<T> implements Condition<T> {
    private static final long serialVersionUID = 1512337340146777970L;

    Condition<T>[] conditions;

    public OrCondition(Collection<Condition<T>> conditions) {
        // Copies the collection into a new array, so later changes to the collection do not reach
        // this condition.
        this.conditions = conditions.toArray(new Condition[conditions.size()]);
    }

    public OrCondition(Condition<T>... conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean passes(T value) {
        // An empty array, or a null one passed to the varargs constructor, makes every value fail.
        if (conditions != null){
            for (Condition<T> c : conditions) {
                if (c.passes(value)) return true;
            }
        }
        return false;
    }
}
