/*
 * Keeps one condition per field and passes a value only when, for every field, the condition
 * accepts the value that field extracts from it. Conditions are added with the chaining and method
 * and read back through the Filter lookups.
 */
package com.garvozo.ignition.common.alarming.query;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFilter<T> implements Filter<T> {
    Map<Field<T, ?, ?>, Condition<?>> conditions = new HashMap<Field<T, ?, ?>, Condition<?>>();

    public AbstractFilter() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean passes(T value) {
        // No conditions means everything passes.
        if (conditions.size() == 0) {
            return true;
        }


        // HashMap order is unspecified, so which failing condition gets logged is not fixed; the
        // loop stops at the first failure.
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

    @SuppressWarnings("unchecked")
    @Override
    public <V, C extends Condition<V>> C getConditionFor(Field<T, V, C> field) {
        return (C) conditions.get(field);
    }

    public <V, C extends Condition<V>> AbstractFilter<T> and(Field<T, V, C> field, C condition) {
        // Adding a second condition for the same field replaces the first.
        conditions.put(field, condition);
        return this;
    }

    /**
     * Does nothing here; subclasses can override it to record each result.
     */
    protected void logCondition(Condition<?> c, Object value, boolean passed) {
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("(");
        // Each entry is written as key, colon, condition, then a separator.
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            b.append(e.getKey().toString()).append(":").append(e.getValue().toString()).append(" , ");
        }
        if (conditions.size() > 0) {
            // drop the trailing " , " separator
            b.setLength(b.length() - 3);
        }
        b.append(")");
        return b.toString();
    }
}
