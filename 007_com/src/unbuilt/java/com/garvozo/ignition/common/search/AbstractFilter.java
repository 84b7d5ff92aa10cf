package com.garvozo.ignition.common.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Filter made of per-field conditions, which are combined with AND. The map is keyed by field, so
 * adding a second condition for the same field replaces the first.
 */
public abstract class AbstractFilter<T> implements Filter<T> {

    Map<Field<T, ?, ?>, Condition<?>> conditions = new HashMap<>();

    /**
     * Returns true if the supplied value passes all conditions in this Predicate.
     * Returns true if the Predicate has no conditions, regardless of the supplied value.
     * @param value The object to test
     * @return true if the value passes all conditions, false otherwise
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean passes(T value) {
        // Vacuously true
        if (conditions.size() == 0) {
            return true;
        }

        // Returning early on falsehood
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            // Disambiguation between the object's value and the condition on that value
            Object val = e.getKey().getValueFor(value);

            // The raw cast is needed because the map loses the link between a field's value type
            // and its condition's type. A mismatched pair fails here at runtime.
            if (!((Condition) e.getValue()).passes(val)) {
                // The log hook sees every check up to the first failure. Later conditions are
                // neither evaluated nor logged.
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
        return (C)conditions.get(field);
    }

    @SuppressWarnings("unchecked")
    public <F extends AbstractFilter<T>, V, C extends Condition<V>> F and(Field<T, V, C> field, C condition) {
        conditions.put(field, condition);
        return (F)this;
    }

    /**
     * Hook for children to log each condition check result. Care should be taken to not put anything expensive in here.
     */
    protected void logCondition(Condition<?> c, Object value, boolean passed){};

    /**
     * Reports the conditions for this Predicate.
     * @return The conditions
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(");

        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            b.append(e.getKey().toString()).append(":").append(e.getValue().toString()).append(" , ");
        }

        if (conditions.size() > 0) {
            // This trims only the trailing space of the last " , " separator, so a comma remains.
            // For example, one entry gives "(f:c ,)".
            b.setLength(b.length() - 1);
        }
        b.append(")");

        return b.toString();
    }
}
