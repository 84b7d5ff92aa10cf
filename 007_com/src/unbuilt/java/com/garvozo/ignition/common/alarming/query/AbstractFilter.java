/*
 * Combines field-to-condition pairs that must all pass. and() stores a pair in the map, and
 * passes() reads each field's value from the target, checks it, and stops at the first failure.
 * logCondition is an empty hook that subclasses can override to see each outcome.
 */
package com.garvozo.ignition.common.alarming.query;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFilter<T> implements Filter<T> {

    /**
     * Holds one condition per field: calling and() again with the same field replaces the earlier
     * condition.
     */
    Map<Field<T, ?, ?>, Condition<?>> conditions = new HashMap<>();

    @Override
    @SuppressWarnings({"raw", "unchecked"})
    public boolean passes(T value) {
        // A filter with no conditions accepts every value.
        if (conditions.size() == 0) {
            return true;
        }
        // Conditions run in HashMap iteration order, not in the order they were added.
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            Object val = e.getKey().getValueFor(value);
            if (!((Condition) e.getValue()).passes(val)) {
                logCondition(e.getValue(), val, false);
                return false;
            } else {
                logCondition(e.getValue(), val, true);
            }
        }
        return true;
    }

    @Override
    public boolean hasConditionFor(Field<T, ?, ?> field) {
        return conditions.containsKey(field);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V, C extends Condition<V>> C getConditionFor(Field<T, V, C> field) {
        return (C) conditions.get(field);
    }

    public <F extends AbstractFilter<T>, V, C extends Condition<V>> F and(Field<T, V, C> field, C condition) {
        conditions.put(field, condition);
        // The unchecked cast returns the filter as the caller's chosen subtype, so chained calls
        // keep the subclass type.
        return (F) this;
    }

    protected void logCondition(Condition<?> c, Object value, boolean passed) {
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(");
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            b.append(e.getKey().toString()).append(":").append(e.getValue().toString()).append(" , ");
        }
        // For example, two entries give "(a:x , b:y)", and with no entries the result stays "()".
        if (conditions.size() > 0) {
            // strip the trailing " , " separator
            b.setLength(b.length() - 3);
        }
        b.append(")");
        return b.toString();
    }
}
