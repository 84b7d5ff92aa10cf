package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Defines logic for matching a specific object of type T.
 */
public abstract class AbstractFilter<T> implements Filter<T> {

    private static final long serialVersionUID = -1865412732045373321L;

    private final Map<Field<T, ?, ?>, Condition<?>> conditions = new HashMap<>();

    /**
     * Fields whose conditions are handled elsewhere and skipped by passes. Transient, so it is
     * empty after deserialization and all conditions are checked again.
     */
    private transient Set<Field<?, ?, ?>> optimizedConditions;

    protected abstract LoggerEx getLogger();

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean passes(T value) {
        // A filter with no conditions accepts every value.
        if (conditions.isEmpty()) {
            // Empty filter, everything passes
            return true;
        }
        // Stops at the first failing condition, so conditions after it are neither evaluated nor
        // logged; map order is not defined.
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            if (!isOptimized(e.getKey())) {
                Object val = e.getKey().getValueFor(value);
                // Raw cast: the field and condition value types are only matched when added
                // through and, not through addRawCondition.
                if (!((Condition) e.getValue()).passes(val)) {
                    logCondition(e.getValue(), val, false);
                    return false;
                } else {
                    logCondition(e.getValue(), val, true);
                }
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
    public <V, C extends Condition<V>> @Nullable C getConditionFor(Field<T, V, C> field) {
        return (C) conditions.get(field);
    }

    /**
     * False when nothing has been marked, because the set is created lazily.
     */
    public boolean isOptimized(Field<?, ?, ?> field) {
        return optimizedConditions != null && optimizedConditions.contains(field);
    }

    public void resetOptimized() {
        optimizedConditions = null;
    }

    /**
     * The set is not synchronized; mark fields before the filter is shared between threads.
     */
    public void markOptimized(Field<?, ?, ?> field) {
        if (optimizedConditions == null) {
            optimizedConditions = new HashSet<>();
        }
        optimizedConditions.add(field);
    }

    /**
     * Add a new {@link Condition} to this filter.
     * @param field the Field that should be subjected to the specified condition
     * @param condition the condition that this filter should enforce
     * @return this
     */
    public <F extends AbstractFilter<T>, V, C extends Condition<V>> F and(Field<T, V, C> field, C condition) {
        // Adding a second condition for the same field replaces the first.
        conditions.put(field, condition);
        @SuppressWarnings("unchecked")
        F cast = (F) this;
        return cast;
    }

    /**
     * Adds a raw condition to this Filter.
     * @param f the Field that should be subjected to the specified condition
     * @param condition the condition that this filter should enforce
     */
    @SuppressWarnings("unchecked")
    protected void addRawCondition(Field<?, ?, ?> f, Condition<?> condition) {
        conditions.put((Field<T, ?, ?>) f, condition);
    }

    /**
     * Gets the raw map of Fields -> Conditions for this filter. For internal use primarily.
     * @return the underlying map. Should be non-null at all times, but may be an empty map.
     */
    protected Map<Field<T, ?, ?>, Condition<?>> getRawConditions() {
        return conditions;
    }

    protected void logCondition(Condition<?> c, Object value, boolean passed) {
        LoggerEx logger = getLogger();
        // Passing conditions log at trace, failing ones at debug, and the message is only built
        // when that level is on.
        if (passed && logger.isTraceEnabled()) {
            logger.trace(String.format("Condition '%s' passed with value '%s'", c, TypeUtilities.toString(value)));
        }
        if (!passed && logger.isDebugEnabled()) {
            logger.debug(String.format("Condition '%s' failed with value '%s'", c, TypeUtilities.toString(value)));
        }
    }

    /**
     * Removes any condition that is associated with the given field. If the specified field is not contained in this
     * filter, no action will be taken.
     * @param field the field to remove.
     */
    public void removeCondition(Field<T, ?, ?> field) {
        conditions.remove(field);
    }

    @Override
    @SuppressWarnings({"StringBufferReplaceableByString", "StringConcatenationInsideStringBufferAppend", "StringBufferMayBeStringBuilder"})
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(");
        for (Map.Entry<Field<T, ?, ?>, Condition<?>> e : conditions.entrySet()) {
            b.append(e.getKey()).append(":")
                    .append(e.getValue() == null ? "null" : e.getValue().toString())
                    .append(" , ");
        }
        if (!conditions.isEmpty()) {
            // Removes only the trailing space, so a non-empty result ends in " ,)", e.g. "(a:x ,
            // b:y ,)".
            b.setLength(b.length() - 1);
        }
        b.append(")");

        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Filters of different concrete classes are never equal, even with identical conditions;
        // optimization marks are ignored.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractFilter<?> that = (AbstractFilter<?>) o;
        return conditions.equals(that.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditions);
    }
}
