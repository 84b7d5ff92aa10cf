/*
 * Condition that also reports and returns its per-field sub-conditions.
 */
package com.garvozo.ignition.common.search;

public interface Filter<T> extends Condition<T>  {
	
	boolean hasConditionFor(Field<T, ?, ?> field);
	
	<V, C extends Condition<V>> C getConditionFor(Field<T, V, C> field);

}
