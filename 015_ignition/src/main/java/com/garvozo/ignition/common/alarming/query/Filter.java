package com.garvozo.ignition.common.alarming.query;

import org.jspecify.annotations.Nullable;

/**
 * A {@link Condition} on objects of type T, made up of conditions on individual {@link Field}s.
 */
public interface Filter<T> extends Condition<T> {

    /**
     * Only reports whether a condition is stored for the field, not whether it is skipped as
     * optimized.
     */
    boolean hasConditionFor(Field<T, ?, ?> field);

    <V, C extends Condition<V>> @Nullable C getConditionFor(Field<T, V, C> field);
}
