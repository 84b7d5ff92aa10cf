/*
 * A condition that can also report and return its per-field conditions.
 */
package com.garvozo.ignition.common.alarming.query;

public interface Filter<T> extends Condition<T> {


    boolean hasConditionFor(Field<T, ?, ?> field);

    public <V, C extends Condition<V>> C getConditionFor(Field<T, V, C> field);
}
