/*
 * Consumer whose accept may throw the checked exception type U.
 */
package com.garvozo.ignition.launcher.common.utils;

@FunctionalInterface
public interface FragileConsumerEx<T, U extends Exception> {
	void accept(T t) throws U;
}
