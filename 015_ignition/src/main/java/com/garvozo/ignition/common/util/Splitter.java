/*
 * Declares one method that maps each item to a comparable key.
 */
package com.garvozo.ignition.common.util;

public interface Splitter<I> {

	Comparable<?> getKey(I item);
}
